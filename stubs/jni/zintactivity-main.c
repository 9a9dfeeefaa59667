/*
 * The app's JNI glue to the Zint barcode library (libzint): the native side of
 * com.mivivio.android.TicketPagerActivity.getBarcode(String).
 *
 * The string (the Base64 text of the encrypted ticket record) is encoded as a PDF417 symbol and
 * returned as [width, height, then R, G, B, A for each of the width * height pixels, row by
 * row], A always 255. A null string throws NullPointerException; a string that Zint cannot
 * encode throws IllegalArgumentException with Zint's message.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zint.h>

static void throwNew(JNIEnv *env, const char *className, const char *message)
{
	jclass exceptionClass = (*env)->FindClass(env, className);
	if (exceptionClass != NULL)
	{
		(*env)->ThrowNew(env, exceptionClass, message);
	}
}

JNIEXPORT jintArray JNICALL Java_com_mivivio_android_TicketPagerActivity_getBarcode(JNIEnv *env, jobject thiz, jstring data)
{
	if (data == NULL)
	{
		throwNew(env, "java/lang/NullPointerException", "barcode data is null");
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, data, NULL);
	if (chars == NULL)
	{
		return NULL;
	}

	struct zint_symbol *symbol = ZBarcode_Create();
	if (symbol == NULL)
	{
		(*env)->ReleaseStringUTFChars(env, data, chars);
		throwNew(env, "java/lang/OutOfMemoryError", "zint symbol");
		return NULL;
	}
	symbol->symbology = BARCODE_PDF417;
	int error = ZBarcode_Encode_and_Buffer(symbol, (const unsigned char *) chars, (int) strlen(chars), 0);
	(*env)->ReleaseStringUTFChars(env, data, chars);
	if (error >= ZINT_ERROR)
	{
		throwNew(env, "java/lang/IllegalArgumentException", symbol->errtxt);
		ZBarcode_Delete(symbol);
		return NULL;
	}

	/* Zint's bitmap holds three bytes (R, G, B) per pixel. */
	int width = symbol->bitmap_width;
	int height = symbol->bitmap_height;
	jsize length = 2 + width * height * 4;
	jint *values = malloc(sizeof(jint) * length);
	jintArray result = values != NULL ? (*env)->NewIntArray(env, length) : NULL;
	if (result != NULL)
	{
		values[0] = width;
		values[1] = height;
		for (int i = 0; i < width * height; i++)
		{
			values[2 + i * 4] = symbol->bitmap[i * 3];
			values[3 + i * 4] = symbol->bitmap[i * 3 + 1];
			values[4 + i * 4] = symbol->bitmap[i * 3 + 2];
			values[5 + i * 4] = 255;
		}
		(*env)->SetIntArrayRegion(env, result, 0, length, values);
	}
	else if (!(*env)->ExceptionCheck(env))
	{
		throwNew(env, "java/lang/OutOfMemoryError", "barcode pixels");
	}
	free(values);
	ZBarcode_Delete(symbol);
	return result;
}
