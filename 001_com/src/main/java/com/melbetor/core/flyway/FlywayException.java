/*
 * Unchecked exception whose message is built by String.format from a template and string
 * arguments; fillInStackTrace returns the instance itself, so no stack trace is captured unless
 * doFillInStackTrace is called.
 */
package com.melbetor.core.flyway;

public class FlywayException extends RuntimeException {

    private static final long serialVersionUID = 2359767895161832954L;

    public FlywayException(String message) {
        super(message);
    }

    public FlywayException(String message, String ... args){
        super(String.format(message,args));
    }

    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

    public Throwable doFillInStackTrace(){
        return super.fillInStackTrace();
    }
}
