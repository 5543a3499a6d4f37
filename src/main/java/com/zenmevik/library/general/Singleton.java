/*
 * Lazily creates one instance per Singleton object on the first get, under the object's lock; a
 * null result is retried on the next get.
 */
package com.zenmevik.library.general;

/**
 * 懒加载单例，首次get时调用create创建实例，之后返回同一个实例
 */
public abstract class Singleton<T> {

    private T mInstance;

    protected abstract T create();

    public final synchronized T get() {
        if (mInstance == null) {
            mInstance = create();
        }
        return mInstance;
    }
}
