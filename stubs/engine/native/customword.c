/*
 * Stand-in for the game engine's native side (not in the project): CustomWordDialog's
 * CustomWordFinish hands the two custom words to EngineStandInActivity.onCustomWords.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_duowan_huanjuwan_whoisspyoffline_CustomWordDialog_CustomWordFinish(JNIEnv *env, jobject thiz, jstring civy, jstring spy)
{
	jclass cls = (*env)->FindClass(env, "com/duowan/huanjuwan/huanjuwangame/EngineStandInActivity");
	if (cls == NULL)
		return;
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "onCustomWords", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (mid == NULL)
		return;
	(*env)->CallStaticVoidMethod(env, cls, mid, civy, spy);
}
