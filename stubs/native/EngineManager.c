/* Stands in for the maker's libEngineManager core: SDKManager's natives (symbol table, handler,
 * version, report mail over plain SMTP to the server its template names) and AttachmentMaker's. */
#include "EngineManager.h"

#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define EM_VERSION "1.0.0.0"
#define ST_SIZE 101

/* ST.n indexes of SymTable.java */
#define ST_SMTP_CLASS 7
#define ST_SMTP_APP_NAME 8
#define ST_SMTP_RECIPIENT 9
#define ST_SMTP_WORK_PATH 10
#define ST_SMTP_TEMPLATE_PATH 11
#define ST_SMTP_ATTACHMENT_PATH 12
#define ST_SMTP_ISSUE_ID 13
#define ST_SMTP_ISSUER 14

/* sendReport results (SDKManager logs them in hex and answers -11) */
#define ERR_ARGUMENT -1
#define ERR_TEMPLATE -2
#define ERR_ATTACHMENT -3
#define ERR_CONNECT -4
#define ERR_PROTOCOL -5
#define ERR_CANCELED -6

static pthread_mutex_t em_lock = PTHREAD_MUTEX_INITIALIZER;
static char *em_table[ST_SIZE];
static jobject em_handler = NULL;
static int em_socket = -1;
static int em_canceled = 0;

const char *EM_symbol(int index)
{
	const char *symbol;

	if (index < 0 || index >= ST_SIZE)
		return NULL;
	pthread_mutex_lock(&em_lock);
	symbol = em_table[index];
	pthread_mutex_unlock(&em_lock);
	return symbol;
}

jclass EM_class(JNIEnv *env, int index)
{
	const char *symbol = EM_symbol(index);
	char name[512];
	size_t i;

	if (symbol == NULL || strlen(symbol) >= sizeof(name)) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "No class symbol");
		return NULL;
	}
	for (i = 0; symbol[i]; ++i)
		name[i] = symbol[i] == '.' ? '/' : symbol[i];
	name[i] = 0;
	return (*env)->FindClass(env, name);
}

/* ---- helpers of the engines ---- */

jfieldID EM_field(JNIEnv *env, jclass cls, int index, const char *signature)
{
	const char *name = EM_symbol(index);

	if (cls == NULL || name == NULL)
		return NULL;
	return (*env)->GetFieldID(env, cls, name, signature);
}

char *EM_string_field(JNIEnv *env, jobject obj, jfieldID fid)
{
	jstring value = (jstring) (*env)->GetObjectField(env, obj, fid);
	const char *chars;
	char *copy;

	if (value == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	(*env)->DeleteLocalRef(env, value);
	return copy;
}

int EM_append(JNIEnv *env, jobject buffer, const char *text)
{
	jclass cls = (*env)->GetObjectClass(env, buffer);
	jmethodID append = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	jstring s;

	if (append == NULL)
		return -1;
	s = (*env)->NewStringUTF(env, text);
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buffer, append, s));
	(*env)->DeleteLocalRef(env, s);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

int EM_put(JNIEnv *env, jobject map, const char *key, const char *value)
{
	jclass cls = (*env)->FindClass(env, "java/util/Map");
	jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jstring k = (*env)->NewStringUTF(env, key), v = (*env)->NewStringUTF(env, value);

	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, v);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

int EM_read_engine(const char *path, char *version, int *minApi, int *maxApi)
{
	char line[256];
	int found = 0;
	FILE *f = fopen(path, "r");

	if (f == NULL)
		return -1;
	while (fgets(line, sizeof(line), f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "version=%63s", version) == 1)
			found |= 1;
		else if (sscanf(line, "min_api=%d", minApi) == 1)
			found |= 2;
		else if (sscanf(line, "max_api=%d", maxApi) == 1)
			found |= 4;
	}
	fclose(f);
	return found == 7 ? 0 : -1;
}

int EM_debug_level(const char *path, int engine)
{
	int id, level, debug = 0;
	FILE *f = fopen(path, "r");

	if (f == NULL)
		return 0;
	while (fscanf(f, "%d %d", &id, &level) == 2) {
		if (id == engine)
			debug = level;
	}
	fclose(f);
	return debug;
}

/* ---- SDKManager ---- */

JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_SDKManager_native_1createST(JNIEnv *env, jclass clazz)
{
	char *table[ST_SIZE] = {0};
	jclass st = (*env)->FindClass(env, "com/telsarix/enginesdk/ST");
	jfieldID fid;
	jobjectArray names;
	int i, result = 0;

	if (st == NULL)
		goto fail;
	fid = (*env)->GetStaticFieldID(env, st, "n", "[Ljava/lang/String;");
	if (fid == NULL)
		goto fail;
	names = (jobjectArray) (*env)->GetStaticObjectField(env, st, fid);
	if (names == NULL || (*env)->GetArrayLength(env, names) < ST_SIZE)
		goto fail;

	for (i = 0; i < ST_SIZE && result == 0; ++i) {
		jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, i);
		const char *chars;

		if (name == NULL) {
			result = -1;
			break;
		}
		chars = (*env)->GetStringUTFChars(env, name, NULL);
		table[i] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, name, chars);
		(*env)->DeleteLocalRef(env, name);
	}

	if (result == 0) {
		pthread_mutex_lock(&em_lock);
		for (i = 0; i < ST_SIZE; ++i) {
			free(em_table[i]);
			em_table[i] = table[i];
		}
		pthread_mutex_unlock(&em_lock);

		/* Every class name (the dotted entries) must resolve. */
		for (i = 0; i < ST_SIZE; ++i) {
			jclass cls;

			if (strchr(table[i], '.') == NULL)
				continue;
			if ((cls = EM_class(env, i)) == NULL) {
				(*env)->ExceptionClear(env);
				result = -2;
				break;
			}
			(*env)->DeleteLocalRef(env, cls);
		}
		if (result != 0) {
			pthread_mutex_lock(&em_lock);
			for (i = 0; i < ST_SIZE; ++i) {
				free(em_table[i]);
				em_table[i] = NULL;
			}
			pthread_mutex_unlock(&em_lock);
		}
		return result;
	}
	for (i = 0; i < ST_SIZE; ++i)
		free(table[i]);
	return result;

fail:
	(*env)->ExceptionClear(env);
	return -1;
}

JNIEXPORT void JNICALL Java_com_telsarix_enginesdk_SDKManager_native_1setHandler(JNIEnv *env, jclass clazz, jobject handler)
{
	jobject ref = (*env)->NewGlobalRef(env, handler);

	pthread_mutex_lock(&em_lock);
	if (em_handler != NULL)
		(*env)->DeleteGlobalRef(env, em_handler);
	em_handler = ref;
	pthread_mutex_unlock(&em_lock);
}

/* Kind 5 is the version of this library. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_SDKManager_native_1getVersion(JNIEnv *env, jclass clazz, jint kind, jobject buf)
{
	if (kind != 5 || buf == NULL)
		return -1;
	return EM_append(env, buf, EM_VERSION);
}

/* A String field of obj named by ST.n[index], copied, or NULL. */
static char *string_field(JNIEnv *env, jclass cls, jobject obj, int index)
{
	jfieldID fid = EM_field(env, cls, index, "Ljava/lang/String;");

	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return EM_string_field(env, obj, fid);
}

static char *read_file(const char *path, size_t *size)
{
	FILE *f = fopen(path, "rb");
	char *data = NULL;
	long len;

	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		data = malloc(len + 1);
		if (data != NULL && fread(data, 1, len, f) != (size_t) len) {
			free(data);
			data = NULL;
		} else if (data != NULL) {
			data[len] = 0;
			*size = len;
		}
	}
	fclose(f);
	return data;
}

/* A growing text buffer */
typedef struct {
	char *data;
	size_t len, cap;
} text_t;

static void text_add(text_t *t, const char *s, size_t n)
{
	if (t->len + n + 1 > t->cap) {
		t->cap = (t->len + n + 1) * 2;
		t->data = realloc(t->data, t->cap);
	}
	memcpy(t->data + t->len, s, n);
	t->len += n;
	t->data[t->len] = 0;
}

static void text_str(text_t *t, const char *s)
{
	text_add(t, s, strlen(s));
}

/* Adds line with the template's %KEY% fields filled in. */
static void text_fill(text_t *t, const char *line, const char **keys, const char **values, int count)
{
	while (*line) {
		int i, hit = 0;

		for (i = 0; i < count && *line == '%'; ++i) {
			size_t n = strlen(keys[i]);

			if (strncmp(line + 1, keys[i], n) == 0 && line[n + 1] == '%') {
				text_str(t, values[i] ? values[i] : "");
				line += n + 2;
				hit = 1;
				break;
			}
		}
		if (!hit)
			text_add(t, line++, 1);
	}
}

static void text_base64(text_t *t, const unsigned char *data, size_t size)
{
	static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t i;
	char out[4];

	for (i = 0; i < size; i += 3) {
		unsigned long v = (unsigned long) data[i] << 16;

		if (i + 1 < size)
			v |= (unsigned long) data[i + 1] << 8;
		if (i + 2 < size)
			v |= data[i + 2];
		out[0] = digits[(v >> 18) & 63];
		out[1] = digits[(v >> 12) & 63];
		out[2] = i + 1 < size ? digits[(v >> 6) & 63] : '=';
		out[3] = i + 2 < size ? digits[v & 63] : '=';
		text_add(t, out, 4);
		if ((i / 3 + 1) % 19 == 0 || i + 3 >= size)
			text_str(t, "\r\n");
	}
}

static int smtp_send(int sock, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = send(sock, data, len, MSG_NOSIGNAL);

		if (n <= 0)
			return -1;
		data += n;
		len -= n;
	}
	return 0;
}

/* Reads one (multi-line) reply and returns its code, or -1. */
static int smtp_reply(int sock)
{
	char line[1024];
	size_t len = 0;

	for (;;) {
		char c;
		ssize_t n = recv(sock, &c, 1, 0);

		if (n <= 0)
			return -1;
		if (c != '\n') {
			if (len < sizeof(line) - 1)
				line[len++] = c;
			continue;
		}
		line[len] = 0;
		if (len >= 3 && (len == 3 || line[3] == ' ' || line[3] == '\r'))
			return atoi(line);
		len = 0;
	}
}

static int smtp_command(int sock, const char *command, int expected)
{
	if (command != NULL && smtp_send(sock, command, strlen(command)) != 0)
		return -1;
	return smtp_reply(sock) == expected ? 0 : -1;
}

static int smtp_connect(const char *host, const char *port)
{
	struct addrinfo hints, *list, *ai;
	struct timeval timeout = {30, 0};
	int sock = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &list) != 0)
		return -1;
	for (ai = list; ai != NULL; ai = ai->ai_next) {
		sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (sock < 0)
			continue;
		setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
		setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
		if (connect(sock, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(sock);
		sock = -1;
	}
	freeaddrinfo(list);
	return sock;
}

/*
 * The template (report.minfo) holds "key=value" lines (host, port, from, subject) up to the first
 * empty line, then the body. %APP%, %RECIPIENT%, %ISSUE_ID% and %ISSUER% are filled in.
 */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_SDKManager_native_1sendReport(JNIEnv *env, jclass clazz, jobject obj)
{
	const char *keys[] = {"APP", "RECIPIENT", "ISSUE_ID", "ISSUER"};
	const char *values[4];
	char *app, *recipient, *templatePath, *attachmentPath, *issueID, *issuer;
	char *template = NULL, *attachment = NULL, *line, *next;
	char host[256] = "", port[16] = "", from[256] = "", subject[512] = "", command[600];
	size_t templateSize, attachmentSize;
	text_t mail = {0}, text = {0};
	jclass cls;
	int sock, result = 0, inBody = 0;

	if (obj == NULL || (cls = EM_class(env, ST_SMTP_CLASS)) == NULL) {
		(*env)->ExceptionClear(env);
		return ERR_ARGUMENT;
	}
	app = string_field(env, cls, obj, ST_SMTP_APP_NAME);
	recipient = string_field(env, cls, obj, ST_SMTP_RECIPIENT);
	templatePath = string_field(env, cls, obj, ST_SMTP_TEMPLATE_PATH);
	attachmentPath = string_field(env, cls, obj, ST_SMTP_ATTACHMENT_PATH);
	issueID = string_field(env, cls, obj, ST_SMTP_ISSUE_ID);
	issuer = string_field(env, cls, obj, ST_SMTP_ISSUER);
	values[0] = app;
	values[1] = recipient;
	values[2] = issueID;
	values[3] = issuer;

	pthread_mutex_lock(&em_lock);
	em_canceled = 0;
	pthread_mutex_unlock(&em_lock);

	if (recipient == NULL || templatePath == NULL || attachmentPath == NULL) {
		result = ERR_ARGUMENT;
		goto done;
	}
	if ((template = read_file(templatePath, &templateSize)) == NULL) {
		result = ERR_TEMPLATE;
		goto done;
	}
	if ((attachment = read_file(attachmentPath, &attachmentSize)) == NULL) {
		result = ERR_ATTACHMENT;
		goto done;
	}

	for (line = template; line != NULL; line = next) {
		if ((next = strchr(line, '\n')) != NULL)
			*next++ = 0;
		if (line[0] && line[strlen(line) - 1] == '\r')
			line[strlen(line) - 1] = 0;
		if (inBody) {
			/* SMTP dot-stuffing */
			if (line[0] == '.')
				text_str(&text, ".");
			text_fill(&text, line, keys, values, 4);
			text_str(&text, "\r\n");
		} else if (line[0] == 0) {
			inBody = 1;
		} else if (strncmp(line, "host=", 5) == 0) {
			snprintf(host, sizeof(host), "%s", line + 5);
		} else if (strncmp(line, "port=", 5) == 0) {
			snprintf(port, sizeof(port), "%s", line + 5);
		} else if (strncmp(line, "from=", 5) == 0) {
			snprintf(from, sizeof(from), "%s", line + 5);
		} else if (strncmp(line, "subject=", 8) == 0) {
			text_t s = {0};

			text_fill(&s, line + 8, keys, values, 4);
			snprintf(subject, sizeof(subject), "%s", s.data ? s.data : "");
			free(s.data);
		}
	}
	if (!host[0] || !port[0] || !from[0]) {
		result = ERR_TEMPLATE;
		goto done;
	}

	text_str(&mail, "From: <");
	text_str(&mail, from);
	text_str(&mail, ">\r\nTo: <");
	text_str(&mail, recipient);
	text_str(&mail, ">\r\nSubject: ");
	text_str(&mail, subject);
	text_str(&mail, "\r\nMIME-Version: 1.0\r\n"
			"Content-Type: multipart/mixed; boundary=\"EngineManagerReport\"\r\n\r\n"
			"--EngineManagerReport\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
	if (text.data)
		text_str(&mail, text.data);
	text_str(&mail, "\r\n--EngineManagerReport\r\n"
			"Content-Type: application/zip; name=\"attach.zip\"\r\n"
			"Content-Transfer-Encoding: base64\r\n"
			"Content-Disposition: attachment; filename=\"attach.zip\"\r\n\r\n");
	text_base64(&mail, (const unsigned char *) attachment, attachmentSize);
	text_str(&mail, "\r\n--EngineManagerReport--\r\n.\r\n");

	if ((sock = smtp_connect(host, port)) < 0) {
		result = ERR_CONNECT;
		goto done;
	}
	pthread_mutex_lock(&em_lock);
	if (em_canceled) {
		close(sock);
		sock = -1;
	} else {
		em_socket = sock;
	}
	pthread_mutex_unlock(&em_lock);
	if (sock < 0) {
		result = ERR_CANCELED;
		goto done;
	}

	result = smtp_command(sock, NULL, 220);
	if (result == 0)
		result = smtp_command(sock, "HELO localhost\r\n", 250);
	if (result == 0) {
		snprintf(command, sizeof(command), "MAIL FROM:<%s>\r\n", from);
		result = smtp_command(sock, command, 250);
	}
	if (result == 0) {
		snprintf(command, sizeof(command), "RCPT TO:<%s>\r\n", recipient);
		result = smtp_command(sock, command, 250);
	}
	if (result == 0)
		result = smtp_command(sock, "DATA\r\n", 354);
	if (result == 0)
		result = smtp_send(sock, mail.data, mail.len) == 0 && smtp_reply(sock) == 250 ? 0 : -1;
	if (result == 0)
		smtp_command(sock, "QUIT\r\n", 221);

	pthread_mutex_lock(&em_lock);
	em_socket = -1;
	if (result != 0)
		result = em_canceled ? ERR_CANCELED : ERR_PROTOCOL;
	pthread_mutex_unlock(&em_lock);
	close(sock);

done:
	free(app);
	free(recipient);
	free(templatePath);
	free(attachmentPath);
	free(issueID);
	free(issuer);
	free(template);
	free(attachment);
	free(mail.data);
	free(text.data);
	return result;
}

/* Aborts the send in progress by shutting its connection down. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_SDKManager_native_1cancelReport(JNIEnv *env, jclass clazz)
{
	pthread_mutex_lock(&em_lock);
	em_canceled = 1;
	if (em_socket >= 0)
		shutdown(em_socket, SHUT_RDWR);
	pthread_mutex_unlock(&em_lock);
	return 0;
}

/* ---- AttachmentMaker ---- */

/* Takes over the finished attachment: it must be a zip archive. */
JNIEXPORT jint JNICALL Java_com_telsarix_enginesdk_AttachmentMaker_native_1makeAttachment(JNIEnv *env, jobject thiz, jstring path)
{
	const char *chars;
	char magic[2] = {0};
	FILE *f;
	int result = -1;

	if (path == NULL)
		return -1;
	chars = (*env)->GetStringUTFChars(env, path, NULL);
	if ((f = fopen(chars, "rb")) != NULL) {
		if (fread(magic, 1, 2, f) == 2 && memcmp(magic, "PK", 2) == 0)
			result = 0;
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, path, chars);
	return result;
}
