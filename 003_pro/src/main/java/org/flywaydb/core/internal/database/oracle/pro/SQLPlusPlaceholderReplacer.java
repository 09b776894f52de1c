package org.flywaydb.core.internal.database.oracle.pro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.logging.Log;
import org.flywaydb.core.api.logging.LogFactory;
import org.flywaydb.core.internal.placeholder.PlaceholderReplacer;
import org.flywaydb.core.internal.util.StringUtils;

/**
 * Replaces placeholders with their actual values.
 */
public class SQLPlusPlaceholderReplacer implements PlaceholderReplacer {
    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(SQLPlusPlaceholderReplacer.class);

    /**
     * The character that must be used on the script to define variables. (default: &)
     */
    static final char DEFAULT_DEFINE_CHAR = '&';

    /**
     * The character that must be used to escape define characters.
     */
    private static final char DEFAULT_ESCAPE_CHAR = '\\';

    /**
     * The placeholders and their replacements, whatever case a name is written in.
     */
    private final Map<String, String> sqlplusPlaceholders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * The default PlaceholderReplacer
     */
    private final PlaceholderReplacer placeholderReplacer;
    
    /**
     * Whether SQL*Plus like placeholders are replaced.
     */
    private final boolean oracleSqlplus;
    
    /**
     * Sets whether define on or off.
     */
    private boolean defineOn = true;
    
    /**
     * The character that must be used on the script to define variables. (default: '&amp;')
     */
    private char defineChar = DEFAULT_DEFINE_CHAR;
    
    /**
     * Whether to verify on or off.
     */
    private boolean verifyOn = true;
    
    /**
     * Sets whether escape on or off
     */
    private boolean escapeOn = true;

    /**
     * The character that must be used to escape define characters. (default: '\')
     */
    private char escapeChar = DEFAULT_ESCAPE_CHAR;

    /**
     * Regex pattern for searching usable placeholders in text
     */
    private Pattern anyPlaceholderPattern = compileAnyPlaceholderPattern();
    
    // values for configuring the SQL*Plus script environment
    private String suffix = "sql";
    private int lineSize = 80;
    
    /**
     * Built-in SQL*Plus variables are captured once here, so _DATE keeps the day of construction;
     * its month abbreviation is English and upper-cased whatever the default locale.
     */
    public SQLPlusPlaceholderReplacer(PlaceholderReplacer placeholderReplacer, boolean oracleSqlplus, String user, String connectIdentifier, String oRelease, String oVersion) {
        this.placeholderReplacer = placeholderReplacer;
        this.oracleSqlplus = oracleSqlplus;
    
        // getting info for SQL*PLUS like placeholders
        sqlplusPlaceholders.put("_CONNECT_IDENTIFIER", connectIdentifier);
        sqlplusPlaceholders.put("_DATE", new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH).format(new Date()).toUpperCase(Locale.ENGLISH));
        sqlplusPlaceholders.put("_EDITOR", "");
        sqlplusPlaceholders.put("_O_RELEASE", oRelease);
        sqlplusPlaceholders.put("_O_VERSION", oVersion);
        sqlplusPlaceholders.put("_PRIVILEGE", "");
        sqlplusPlaceholders.put("_SQLPLUS_RELEASE", "1202000100");
        sqlplusPlaceholders.put("_USER", user);
    }

    /**
     * Returns a Map of (name, value) pairs of placeholders and their replaced values.
     *
     * @return The map of placeholders and their replaced values.
     */
    @Override
    public Map<String, String> getPlaceholderReplacements() {
        // merge placeholders; names match whatever their case
        Map<String, String> placeholderReplacements = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        placeholderReplacements.putAll(placeholderReplacer.getPlaceholderReplacements());
        
        // add SQL*PLUS like placeholders
        placeholderReplacements.putAll(sqlplusPlaceholders);
        
        return placeholderReplacements;
    }

    /**
     * Replaces all placeholders in this statement with the actual values.
     *
     * @param input The input to process.
     * @return The statement with resolved placeholders.
     */
    @Override
    public String replacePlaceholders(String input) {
        // replace the regular placeholders first
        String result = placeholderReplacer.replacePlaceholders(input);
        
        // Regular placeholders are still replaced when SQL*Plus substitution is off.
        if (!oracleSqlplus || !defineOn) {
            // not Oracle SQL*PLUS or SET DEFINE OFF
            return result;
        }
        
        // define flag
        boolean replaced = false;

        // for replace sqlplus like placeholders
        Map<String, String> placeholders = getPlaceholderReplacements();

        Set<String> unmatchedPlaceHolderExpressions = new TreeSet<>();

        // search all possible placeholders and replace with the usable value.
        while (true) {
            // The matcher is rebuilt on each pass because result changes; the loop ends only when
            // no unescaped define char followed by a name remains.
            Matcher matcher = anyPlaceholderPattern.matcher(result);

            if (matcher.find()) {
                // Names are looked up whatever their case, so built-ins such as _DATE and defined
                // names match however they are written.
                String searchTerm = matcher.group(3).toLowerCase(Locale.ENGLISH);
                if (!placeholders.containsKey(searchTerm)) {
                    // placeholder not defined, just replace with empty
                    unmatchedPlaceHolderExpressions.add(matcher.group(1));
                    result = result.substring(0, matcher.start(1)) + result.substring(matcher.end(1));
                } else {
                    // here the replace, of this occurrence only: an escaped one or a longer name
                    // that starts with this one stays as it is
                    result = result.substring(0, matcher.start(2)) + placeholders.get(searchTerm) + result.substring(matcher.end(2));
                    replaced = true;
                }
            } else {
                break;
            }
        }

        if (!unmatchedPlaceHolderExpressions.isEmpty()) {
            throw new FlywayException("No value provided for placeholder expressions: " + StringUtils.collectionToCommaDelimitedString(unmatchedPlaceHolderExpressions) + ".  Check your configuration!");
        }

        // Unescaping runs after substitution; doing it first would turn "\&x" into "&x" and let
        // the loop substitute it.
        if (escapeOn) {
            // now replace all escaped placeholders
            result = StringUtils.replace(result, "" + escapeChar + defineChar, "" + defineChar);
        }

        // Old and new text are logged only when at least one variable was substituted.
        if (replaced && verifyOn) {
            LOG.info("old   1: " + input.trim());
            LOG.info("new   1: " + result.trim());
        }

        return result;
    }
    
    /**
     * Group 1 is the define char and name, preceded by one non-escape character when escaping is
     * on and the define char does not start the text; group 2 drops that character; group 3 is the
     * name, ended lazily by the first character outside [a-zA-Z0-9_] or the end of text. With
     * defaults, " &abc," gives " &abc", "&abc" and "abc".
     */
    private Pattern compileAnyPlaceholderPattern() {
        // the define char must not be preceded by the escape char when escaping is on
        final String escape = escapeOn ? ("(?:^|[^" + Pattern.quote("" + escapeChar) + "])") : "";
        final String regex = "(" + escape + "(" + Pattern.quote("" + defineChar) + "(?i)(.+?)))([^a-z0-9A-Z_]|$)";
        return Pattern.compile(regex);
    }

    /**
     * Sets whether define on or off.
     * @param defineOn the defineOn to set
     */
    public void setDefineOn(boolean defineOn) {
        this.defineOn = defineOn;
        anyPlaceholderPattern = compileAnyPlaceholderPattern();
    }

    /**
     * The character that must be used on the script to define variables. (default: '&amp;')
     * @param defineChar the defineChar to set
     */
    public void setDefineChar(char defineChar) {
        this.defineChar = defineChar;
        // Setters that change the define or escape character recompile the pattern, since both
        // characters are built into it.
        anyPlaceholderPattern = compileAnyPlaceholderPattern();
    }

    /**
     * Sets whether escape on or off
     * @param escapeOn the escapeOn to set
     */
    public void setEscapeOn(boolean escapeOn) {
        this.escapeOn = escapeOn;
        // Turning escaping on or off also resets the escape character, so SET ESCAPE ON after SET
        // ESCAPE ^ goes back to '\'.
        this.escapeChar = DEFAULT_ESCAPE_CHAR;
        anyPlaceholderPattern = compileAnyPlaceholderPattern();
    }

    /**
     * Sets the escape character (default: '\').
     * @param escapeChar the escapeChar to set
     */
    public void setEscapeChar(char escapeChar) {
        // Choosing an escape character always turns escaping on.
        this.escapeOn = true;
        this.escapeChar = escapeChar;
        anyPlaceholderPattern = compileAnyPlaceholderPattern();
    }

    /**
     * SQLPlus DEFINE functionality.
     * <ul>
     *   <li>key is always lower case</li>
     *   <li>value can always be access as placeholder</li>
     * </ul>
     * @param key the variable name
     * @param value the variable value
     */
    public void define(String key, String value) {
        // Lower-casing makes variable names case-insensitive in replacePlaceholders.
        sqlplusPlaceholders.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * SQLPlus UNDEFINE functionality.
     * <ul>
     *   <li>key is always lower case</li>
     * </ul>
     * @param key the variable name
     */
    public void undefine(String key) {
        sqlplusPlaceholders.remove(key.toLowerCase(Locale.ENGLISH));
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    /**
     * Whether define is on or off.
     */
    public boolean isDefineOn() {
        return defineOn;
    }

    /**
     * The character that must be used on the script to define variables. (default: '&amp;')
     */
    public char getDefineChar() {
        return defineChar;
    }

    /**
     * Whether escape is on or off
     */
    public boolean isEscapeOn() {
        return escapeOn;
    }

    /**
     * The character that must be used to escape define characters. (default: '\')
     */
    public char getEscapeChar() {
        return escapeChar;
    }

    /**
     * Whether to verify on or off.
     */
    public boolean isVerifyOn() {
        return verifyOn;
    }
    
    /**
     * Sets whether verify is on or off.
     * @param verifyOn the verifyOn to set
     */
    public void setVerifyOn(boolean verifyOn) {
        this.verifyOn = verifyOn;
    }
}
