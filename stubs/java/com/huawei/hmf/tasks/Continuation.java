// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hmf.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
