/*
 * Stand-in for the image service (ICA, WIA) and its devices, the lines of the file STUB_DEVICES
 * names, for the native methods of the ica and wia packages: see README.md.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_DEVICES 64

/* The stand-in's error codes */
#define NOT_CONNECTED 1
#define BAD_DEPTH 2
#define BAD_FRAME 3

/* A device; a pointer to its copy is its handle, which stays valid after it is taken away. */
typedef struct {
	int camera;
	char name[256];
	char photo[512];
} Dev;

static int readDevices(Dev *devs) {
	FILE *f = fopen(getenv("STUB_DEVICES"), "r");
	char line[800], *save;
	int n = 0;
	while (f && n < MAX_DEVICES && fgets(line, sizeof line, f)) {
		char *kind = strtok_r(line, "\t\r\n", &save), *name = strtok_r(NULL, "\t\r\n", &save);
		char *photo = strtok_r(NULL, "\t\r\n", &save);
		if (!name || (strcmp(kind, "scanner") && strcmp(kind, "camera")))
			continue;
		devs[n].camera = !strcmp(kind, "camera");
		snprintf(devs[n].name, sizeof devs[n].name, "%s", name);
		snprintf(devs[n].photo, sizeof devs[n].photo, "%s", photo ? photo : "");
		n++;
	}
	if (f)
		fclose(f);
	return n;
}

static int same(const Dev *a, const Dev *b) {
	return a->camera == b->camera && !strcmp(a->name, b->name);
}

static Dev *copy(const Dev *d) {
	Dev *c = malloc(sizeof *c);
	*c = *d;
	return c;
}

static void throwNew(JNIEnv *env, const char *cls, const char *message) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), message);
}

static void fail(JNIEnv *env, int code, const char *message) {
	jclass cls = (*env)->FindClass(env, "eu/almevik/morena/MorenaException");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
	(*env)->Throw(env, (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, message)));
}

static int noService(JNIEnv *env) {
	if (getenv("STUB_DEVICES"))
		return 0;
	throwNew(env, "java/lang/IllegalStateException", "no image service");
	return 1;
}

/* ICA: a browser thread tells the manager of each device plugged in or taken away */
static JavaVM *vm;
static jobject icaManager;
static jmethodID icaAdd, icaRemove, icaNotifyAll;

static void icaCall(JNIEnv *env, jmethodID method, Dev *d) {
	jstring name = (*env)->NewStringUTF(env, d->name);
	/* add's flags mark a camera in bit 0; remove takes none */
	(*env)->CallVoidMethod(env, icaManager, method, name, (jlong) (intptr_t) d, (jint) d->camera);
	(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, name);
}

static void *browse(void *unused) {
	JNIEnv *env;
	Dev devs[MAX_DEVICES], *present[MAX_DEVICES];
	int count = 0, first = 1;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	for (;;) {
		int n = readDevices(devs), kept = 0;
		for (int i = 0; i < count; i++) {
			int j = 0;
			while (j < n && !same(&devs[j], present[i]))
				j++;
			if (j == n) {
				icaCall(env, icaRemove, present[i]);
				continue;
			}
			present[kept++] = present[i];
			devs[j].camera = -1; /* known already */
		}
		for (int j = 0; j < n; j++) {
			if (devs[j].camera >= 0) {
				present[kept] = copy(&devs[j]);
				icaCall(env, icaAdd, present[kept++]);
			}
		}
		count = kept;
		if (first) {
			first = 0;
			(*env)->MonitorEnter(env, icaManager);
			(*env)->CallVoidMethod(env, icaManager, icaNotifyAll);
			(*env)->MonitorExit(env, icaManager);
		}
		usleep(500000);
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAManager__1initialize(JNIEnv *env, jobject self) {
	jclass cls = (*env)->GetObjectClass(env, self);
	pthread_t thread;
	if (noService(env))
		return;
	(*env)->GetJavaVM(env, &vm);
	icaManager = (*env)->NewGlobalRef(env, self);
	icaAdd = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/String;JI)V");
	icaRemove = (*env)->GetMethodID(env, cls, "remove", "(Ljava/lang/String;J)V");
	icaNotifyAll = (*env)->GetMethodID(env, cls, "notifyAll", "()V");
	pthread_create(&thread, NULL, browse, NULL);
	pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1initialize(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICACamera__1initialize(JNIEnv *env, jobject self, jlong handle) {
}

/* WIA: the manager polls the device tree */
JNIEXPORT jlong JNICALL Java_eu_almevik_morena_wia_WIAManager__1initialize(JNIEnv *env, jobject self) {
	return noService(env) ? 0 : 1;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAManager__1poll(JNIEnv *env, jobject self, jlong handle) {
	Dev devs[MAX_DEVICES];
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/String;JILjava/lang/String;)Z");
	int n = readDevices(devs);
	for (int i = 0; i < n; i++) {
		Dev *d = copy(&devs[i]);
		jstring name = (*env)->NewStringUTF(env, d->name);
		/* The name serves as the UID; bit 0 of the flags marks a scanner. A known device keeps its handle. */
		jboolean added = (*env)->CallBooleanMethod(env, self, add, name, (jlong) (intptr_t) d, d->camera ? 2 : 1, name);
		if ((*env)->ExceptionCheck(env))
			return;
		if (!added)
			free(d);
		(*env)->DeleteLocalRef(env, name);
	}
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAManager__1release(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIADevice__1release(JNIEnv *env, jobject self, jlong handle) {
}

/* Transfers write a new file in IMAGE_DIR, with its type for ICA and without for WIA */
static jint field(JNIEnv *env, jobject self, const char *name) {
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static void scan(FILE *out, int depth, int x, int y, int width, int height, int pageWidth, int pageHeight) {
	int rowLength = depth == 1 ? (width + 7) / 8 : width * depth / 8;
	unsigned char *row = malloc(rowLength);
	fprintf(out, "P%d\n%d %d\n%s", depth == 1 ? 4 : depth == 8 ? 5 : 6, width, height, depth == 1 ? "" : "255\n");
	for (int j = 0; j < height; j++) {
		memset(row, 0, rowLength);
		for (int i = 0; i < width; i++) {
			int px = x + i, py = y + j, v = 255 * (px + py) / (pageWidth + pageHeight);
			if (depth == 1) {
				row[i / 8] |= (v < 128) << (7 - i % 8);
			} else if (depth == 8) {
				row[i] = v;
			} else {
				row[3 * i] = 255 * px / pageWidth;
				row[3 * i + 1] = 255 * py / pageHeight;
				row[3 * i + 2] = v;
			}
		}
		fwrite(row, 1, rowLength, out);
	}
	free(row);
}

static void transfer(JNIEnv *env, jobject self, jlong handle, int wia) {
	Dev devs[MAX_DEVICES], *d = (Dev *) (intptr_t) handle;
	jclass cls = (*env)->GetObjectClass(env, self);
	jstring dir = (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "IMAGE_DIR", "Ljava/lang/String;"));
	const char *dirChars, *type, *dot;
	char path[1024], buffer[8192];
	int n = readDevices(devs), i = 0, depth, dpi, pageWidth, pageHeight, x, y, width, height, fd, bad;
	FILE *in = NULL, *out;
	size_t k;
	while (i < n && !same(&devs[i], d))
		i++;
	if (i == n) {
		fail(env, NOT_CONNECTED, "device is not connected");
		return;
	}
	if (d->camera) {
		dot = strrchr(devs[i].photo, '.');
		type = dot ? dot + 1 : "";
		if (!(in = fopen(devs[i].photo, "rb"))) {
			throwNew(env, "java/io/IOException", devs[i].photo);
			return;
		}
	} else {
		depth = field(env, self, "bitDepth");
		dpi = field(env, self, "resolution");
		pageWidth = 17 * dpi / 2;
		pageHeight = 11 * dpi;
		x = field(env, self, "x");
		y = field(env, self, "y");
		width = field(env, self, "width");
		height = field(env, self, "height");
		if (depth != 1 && depth != 8 && depth != 24) {
			fail(env, BAD_DEPTH, "unsupported bit depth");
			return;
		}
		if (x == -1 && y == -1 && width == -1 && height == -1) {
			x = y = 0;
			width = pageWidth;
			height = pageHeight;
		}
		if (x < 0 || y < 0 || width < 1 || height < 1 || x + width > pageWidth || y + height > pageHeight) {
			fail(env, BAD_FRAME, "frame is off the page");
			return;
		}
		type = depth == 1 ? "pbm" : depth == 8 ? "pgm" : "ppm";
	}
	dirChars = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(path, sizeof path, wia ? "%s/imageXXXXXX" : "%s/imageXXXXXX.%s", dirChars, type);
	(*env)->ReleaseStringUTFChars(env, dir, dirChars);
	fd = mkstemps(path, wia ? 0 : strlen(type) + 1);
	if (fd < 0 || !(out = fdopen(fd, "wb"))) {
		if (in)
			fclose(in);
		throwNew(env, "java/io/IOException", path);
		return;
	}
	if (in) {
		while ((k = fread(buffer, 1, sizeof buffer, in)) > 0)
			fwrite(buffer, 1, k, out);
		fclose(in);
	} else {
		scan(out, depth, x, y, width, height, pageWidth, pageHeight);
	}
	bad = ferror(out);
	if (fclose(out) || bad) {
		throwNew(env, "java/io/IOException", path);
		return;
	}
	/* WIADevice appends the type to the path; ICADevice resolves the bare name against IMAGE_DIR */
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "fireTransferDone",
		wia ? "(Ljava/lang/String;Ljava/lang/String;)V" : "(Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, wia ? path : strrchr(path, '/') + 1), (*env)->NewStringUTF(env, type));
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1transfer(JNIEnv *env, jobject self, jlong handle) {
	transfer(env, self, handle, 0);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICACamera__1transfer(JNIEnv *env, jobject self, jlong handle) {
	transfer(env, self, handle, 0);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1transfer(JNIEnv *env, jobject self, jlong handle, jboolean showUI) {
	transfer(env, self, handle, 1);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIACamera__1transfer(JNIEnv *env, jobject self, jlong handle, jboolean showUI) {
	transfer(env, self, handle, 1);
}
