/*
 * Declares the app's custom JPush message permission name as a string constant.
 */
package com.duowan.huanjuwan.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.duowan.huanjuwan.app.permission.JPUSH_MESSAGE";
    }
}
