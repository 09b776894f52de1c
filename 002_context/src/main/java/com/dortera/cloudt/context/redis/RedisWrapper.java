/*
 * Declares no methods of its own; it adds only the TENANT string constant to BaseCallbackWrapper.
 */
package com.dortera.cloudt.context.redis;

import com.dortera.yst.common.base.BaseCallbackWrapper;

/**
 * 缓存服务包装<br>
 * 实现redis操作时可以携带一些额外的参数
 *
 */
public interface RedisWrapper<T, R> extends BaseCallbackWrapper<T, R> {

    String TENANT = "tenantRedisWrapper";

}
