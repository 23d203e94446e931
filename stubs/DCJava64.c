/*
 * Stand-in for the native library DCJava64 (DCJava on a 32-bit JVM), the dongles attached to the
 * machine and the web download service, none of which can be had here. It is not the real
 * library: it applies no update code and gets no software key, ever.
 *
 * The attached dongles are read from the text file named by the environment variable
 * STUB_DONGLES, one dongle a line: "type model productCode dongleNumber updateNumber", decimal,
 * with type and model as DongleToChange's TYPE_* and MODEL_* values. Unset or no such file: no
 * dongle is attached.
 *
 * Result codes (stub_codes.h, shared with the DPJava64 stand-in):
 *   0 success, 1 no dongle attached, 3 refused, 4 file error (extendedError = errno)
 * Every call sets the static field extendedError of DinkeyChange, 0 unless said otherwise.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "stub_codes.h"

#define MAX_USB_DEVICES		128
#define MAX_PRODCODE_LEN	8
#define TYPE_PRO		1
#define TYPE_FD			2
#define MODEL_LITE		1
#define MODEL_PLUS		2
#define MODEL_NET1		3
#define MODEL_NETU		7
#define TYPE_MASK_PRO		0x0001
#define TYPE_MASK_FD		0x0002
#define MODEL_MASK_LITE		0x0001
#define MODEL_MASK_PLUS		0x0002
#define MODEL_MASK_NET		0x0004

typedef struct
{
	int type;
	int model;
	char product_code[MAX_PRODCODE_LEN + 1];
	unsigned long dongle_number;
	int update_number;
} dongle;

/* Reads the attached dongles from the STUB_DONGLES file; returns how many there are. */
static int read_dongles(dongle *d)
{
	const char *path = getenv("STUB_DONGLES");
	char line[256];
	int n = 0;
	FILE *f;

	if(path == NULL || (f = fopen(path, "r")) == NULL)
	{
		return 0;
	}
	while(n < MAX_USB_DEVICES && fgets(line, sizeof line, f) != NULL)
	{
		if(sscanf(line, "%d %d %8s %lu %d", &d[n].type, &d[n].model, d[n].product_code,
				&d[n].dongle_number, &d[n].update_number) == 5)
		{
			n++;
		}
	}
	fclose(f);
	return n;
}

/* Writes the dongles back to the STUB_DONGLES file; returns 0 or errno. */
static int write_dongles(const dongle *d, int n)
{
	FILE *f = fopen(getenv("STUB_DONGLES"), "w");
	int i;

	if(f == NULL)
	{
		return errno;
	}
	for(i = 0; i < n; i++)
	{
		fprintf(f, "%d %d %s %lu %d\n", d[i].type, d[i].model, d[i].product_code,
				d[i].dongle_number, d[i].update_number);
	}
	return fclose(f) == 0 ? 0 : errno;
}

/* FNV-1a hash of /etc/machine-id, or of the host name; returns 0 or errno. */
static int machine_id(jlong *id)
{
	char buf[256];
	size_t len = 0;
	unsigned int hash = 2166136261u;
	FILE *f = fopen("/etc/machine-id", "r");
	size_t i;

	if(f != NULL)
	{
		len = fread(buf, 1, sizeof buf, f);
		fclose(f);
	}
	if(len == 0)
	{
		if(gethostname(buf, sizeof buf) != 0)
		{
			return errno;
		}
		len = strnlen(buf, sizeof buf);
	}
	for(i = 0; i < len; i++)
	{
		hash = (hash ^ (unsigned char)buf[i]) * 16777619u;
	}
	*id = (jlong)hash;
	return 0;
}

/* Opens the file named by a Java string; NULL with *err = errno when it can't. */
static FILE *open_path(JNIEnv *env, jstring path, const char *mode, int *err)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, mode);

	*err = errno;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return f;
}

static void set_static_int(JNIEnv *env, jclass cls, const char *name, jint value)
{
	(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"), value);
}

static void set_static_object(JNIEnv *env, jclass cls, const char *name, const char *sig, jobject value)
{
	(*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, sig), value);
}

/* Sets extendedError and returns code. */
static jint result(JNIEnv *env, jclass cls, jint code, int extended_error)
{
	set_static_int(env, cls, "extendedError", extended_error);
	return code;
}

static int type_in_mask(int type, int which_type)
{
	return (type == TYPE_PRO && (which_type & TYPE_MASK_PRO))
			|| (type == TYPE_FD && (which_type & TYPE_MASK_FD));
}

static int model_in_mask(int model, int which_model)
{
	return (model == MODEL_LITE && (which_model & MODEL_MASK_LITE))
			|| (model == MODEL_PLUS && (which_model & MODEL_MASK_PLUS))
			|| (model >= MODEL_NET1 && model <= MODEL_NETU && (which_model & MODEL_MASK_NET));
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCGetInfo(
		JNIEnv *env, jclass cls, jint which_type, jint which_model, jstring product_code)
{
	dongle d[MAX_USB_DEVICES];
	int n = read_dongles(d);
	int found = 0;
	int i;
	const char *code = (*env)->GetStringUTFChars(env, product_code, NULL);
	jintArray types, models, update_numbers;
	jlongArray dongle_numbers;
	jobjectArray product_codes;

	for(i = 0; i < n; i++)
	{
		if(type_in_mask(d[i].type, which_type) && model_in_mask(d[i].model, which_model)
				&& (code[0] == 0 || strcmp(code, d[i].product_code) == 0))
		{
			d[found++] = d[i];
		}
	}
	(*env)->ReleaseStringUTFChars(env, product_code, code);

	types = (*env)->NewIntArray(env, found);
	models = (*env)->NewIntArray(env, found);
	update_numbers = (*env)->NewIntArray(env, found);
	dongle_numbers = (*env)->NewLongArray(env, found);
	product_codes = (*env)->NewObjectArray(env, found, (*env)->FindClass(env, "java/lang/String"), NULL);
	for(i = 0; i < found; i++)
	{
		jlong number = (jlong)d[i].dongle_number;

		(*env)->SetIntArrayRegion(env, types, i, 1, &d[i].type);
		(*env)->SetIntArrayRegion(env, models, i, 1, &d[i].model);
		(*env)->SetIntArrayRegion(env, update_numbers, i, 1, &d[i].update_number);
		(*env)->SetLongArrayRegion(env, dongle_numbers, i, 1, &number);
		(*env)->SetObjectArrayElement(env, product_codes, i, (*env)->NewStringUTF(env, d[i].product_code));
	}
	set_static_object(env, cls, "types", "[I", types);
	set_static_object(env, cls, "models", "[I", models);
	set_static_object(env, cls, "updateNumbers", "[I", update_numbers);
	set_static_object(env, cls, "dongleNumbers", "[J", dongle_numbers);
	set_static_object(env, cls, "productCodes", "[Ljava/lang/String;", product_codes);
	set_static_int(env, cls, "numberFound", found);
	return result(env, cls, STUB_SUCCESS, 0);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCGetDiagnosticInfo(
		JNIEnv *env, jclass cls, jstring output_filename)
{
	dongle d[MAX_USB_DEVICES];
	int n = read_dongles(d);
	jlong id = 0;
	int i;
	int err;
	FILE *f = open_path(env, output_filename, "w", &err);

	if(f == NULL)
	{
		return result(env, cls, STUB_FILE_ERROR, err);
	}
	fprintf(f, "Diagnostics written by the DCJava64 stand-in\n");
	if(machine_id(&id) == 0)
	{
		fprintf(f, "machine ID: %lld\n", (long long)id);
	}
	fprintf(f, "dongles attached: %d\n", n);
	for(i = 0; i < n; i++)
	{
		fprintf(f, "type %d model %d product code %s dongle number %lu update number %d\n",
				d[i].type, d[i].model, d[i].product_code, d[i].dongle_number, d[i].update_number);
	}
	if(fclose(f) != 0)
	{
		return result(env, cls, STUB_FILE_ERROR, errno);
	}
	return result(env, cls, STUB_SUCCESS, 0);
}

/* No update code can be verified here, so none is applied and confirmationCode is left alone. */
static jint refuse_update(JNIEnv *env, jclass cls)
{
	dongle d[MAX_USB_DEVICES];

	return result(env, cls, read_dongles(d) == 0 ? STUB_NO_DONGLE : STUB_REFUSED, 0);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCDoUpdateCodeString(
		JNIEnv *env, jclass cls, jstring codestring)
{
	return refuse_update(env, cls);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCDoUpdateCodeFromFile(
		JNIEnv *env, jclass cls, jstring filepath)
{
	char buf[4096];
	int err;
	FILE *f = open_path(env, filepath, "r", &err);

	if(f == NULL)
	{
		return result(env, cls, STUB_FILE_ERROR, err);
	}
	while(fread(buf, 1, sizeof buf, f) == sizeof buf)
	{
	}
	err = ferror(f) ? errno : 0;
	fclose(f);
	if(err != 0)
	{
		return result(env, cls, STUB_FILE_ERROR, err);
	}
	return refuse_update(env, cls);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCRestoreDinkeyFDLite(
		JNIEnv *env, jclass cls)
{
	dongle d[MAX_USB_DEVICES];
	int n = read_dongles(d);
	int i;
	int err;

	for(i = 0; i < n; i++)
	{
		if(d[i].type == TYPE_FD)
		{
			d[i].model = MODEL_LITE;
			err = write_dongles(d, n);
			return result(env, cls, err == 0 ? STUB_SUCCESS : STUB_FILE_ERROR, err);
		}
	}
	return result(env, cls, STUB_NO_DONGLE, 0);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCGetMachineID(
		JNIEnv *env, jclass cls)
{
	jlong id;
	int err = machine_id(&id);

	if(err != 0)
	{
		return result(env, cls, STUB_FILE_ERROR, err);
	}
	(*env)->SetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, "machineID", "J"), id);
	return result(env, cls, STUB_SUCCESS, 0);
}

/* The download service is a licence server: it always refuses. */
JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCDownloadTempSoftwareKey(
		JNIEnv *env, jclass cls, jlong machine_id)
{
	return result(env, cls, STUB_REFUSED, 0);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_dinkeydongle_DinkeyChange_DCDownloadDemoSoftwareKey(
		JNIEnv *env, jclass cls, jlong machine_id, jstring product_code, jint sw_key_model)
{
	return result(env, cls, STUB_REFUSED, 0);
}
