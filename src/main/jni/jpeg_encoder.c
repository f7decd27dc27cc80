/*
 * JPEG encoder behind RoxSaverJPEG: writeHeader starts a libjpeg compressor on a file,
 * readChunkInSwappedOrder reads one transposed YCbCr chunk from the bound framebuffer into the
 * current line of chunks and writes the line's scanlines once it is complete, writeEOF finishes the
 * file. State is static, so one export runs at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>
#include <GLES2/gl2.h>

#define JNI_NAME(name) Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_##name

// libjpeg error manager that jumps back to the entry point instead of calling exit()
struct jump_error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
    char message[JMSG_LENGTH_MAX];
};

static struct jpeg_compress_struct cinfo;
static struct jump_error_mgr jerr;
static int cinfoCreated = 0;
static int active = 0;
static FILE *outFile = NULL;
static unsigned char *lineBuf = NULL;   // width x chunkSizeY pixels, 3 bytes each
static unsigned char *readBuf = NULL;   // chunkSizeY x chunkSizeX pixels, RGBA
static JSAMPROW *rowPtrs = NULL;        // one pointer per line-buffer row
static int imgWidth, imgHeight, chunkW, chunkH, chunksPerLine, chunkIndex;

static void jump_error_exit(j_common_ptr info) {
    struct jump_error_mgr *err = (struct jump_error_mgr *) info->err;
    (*info->err->format_message)(info, err->message);
    longjmp(err->jump, 1);
}

static void throwJava(JNIEnv *env, const char *className, const char *message) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

// Releases everything; an unfinished compression is aborted and the partial file closed.
static int cleanup(void) {
    int closeFailed = 0;
    if (cinfoCreated) jpeg_destroy_compress(&cinfo);
    cinfoCreated = 0;
    if (outFile != NULL) closeFailed = fclose(outFile) != 0;
    outFile = NULL;
    free(lineBuf); lineBuf = NULL;
    free(readBuf); readBuf = NULL;
    free(rowPtrs); rowPtrs = NULL;
    active = 0;
    return closeFailed;
}

// Called after a libjpeg error has jumped back: clean up and rethrow it in Java.
static void failWithJpegError(JNIEnv *env) {
    char message[JMSG_LENGTH_MAX + 32];
    snprintf(message, sizeof(message), "libjpeg error: %s", jerr.message);
    cleanup();
    throwJava(env, "java/lang/RuntimeException", message);
}

JNIEXPORT void JNICALL JNI_NAME(writeHeader)(JNIEnv *env, jobject thiz, jstring filePath,
        jint width, jint height, jint chunkSizeX, jint chunkSizeY, jint quality) {
    (void) thiz;
    cleanup(); // a previous export that never reached writeEOF is abandoned
    if (filePath == NULL) { throwJava(env, "java/io/IOException", "File path is null"); return; }
    if (width <= 0 || height <= 0 || chunkSizeX <= 0 || chunkSizeY <= 0) {
        throwJava(env, "java/lang/IllegalArgumentException", "Image and chunk sizes must be positive");
        return;
    }
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    if (path == NULL) return; // OutOfMemoryError pending
    outFile = fopen(path, "wb");
    if (outFile == NULL) {
        char message[512];
        snprintf(message, sizeof(message), "Can't open file for writing: %s", path);
        (*env)->ReleaseStringUTFChars(env, filePath, path);
        throwJava(env, "java/io/IOException", message);
        return;
    }
    (*env)->ReleaseStringUTFChars(env, filePath, path);

    imgWidth = width; imgHeight = height; chunkW = chunkSizeX; chunkH = chunkSizeY;
    chunksPerLine = (width + chunkSizeX - 1) / chunkSizeX;
    chunkIndex = 0;
    lineBuf = calloc((size_t) width * chunkSizeY, 3);
    readBuf = calloc((size_t) chunkSizeX * chunkSizeY, 4);
    rowPtrs = malloc(sizeof(JSAMPROW) * (size_t) chunkSizeY);
    if (lineBuf == NULL || readBuf == NULL || rowPtrs == NULL) {
        cleanup();
        throwJava(env, "java/lang/OutOfMemoryError", "Can't allocate JPEG encoder buffers");
        return;
    }
    for (int y = 0; y < chunkSizeY; y++) rowPtrs[y] = lineBuf + (size_t) y * width * 3;

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = jump_error_exit;
    if (setjmp(jerr.jump)) { failWithJpegError(env); return; }
    jpeg_create_compress(&cinfo);
    cinfoCreated = 1;
    jpeg_stdio_dest(&cinfo, outFile);
    cinfo.image_width = (JDIMENSION) width;
    cinfo.image_height = (JDIMENSION) height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr; // chunks arrive already converted to YUV
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    active = 1;
}

JNIEXPORT void JNICALL JNI_NAME(readChunkInSwappedOrder)(JNIEnv *env, jobject thiz) {
    (void) thiz;
    if (!active) { throwJava(env, "java/io/IOException", "readChunkInSwappedOrder called without writeHeader"); return; }
    if (setjmp(jerr.jump)) { failWithJpegError(env); return; }

    // The framebuffer is the chunk transposed: chunkH wide, chunkW high
    glReadPixels(0, 0, chunkH, chunkW, GL_RGBA, GL_UNSIGNED_BYTE, readBuf);

    int column = chunkIndex % chunksPerLine;
    int line = chunkIndex / chunksPerLine;
    int xStart = column * chunkW;
    int xCount = imgWidth - xStart < chunkW ? imgWidth - xStart : chunkW; // crop the last column
    for (int x = 0; x < xCount; x++) {
        const unsigned char *src = readBuf + (size_t) x * chunkH * 4;     // read-buffer row x
        unsigned char *dst = lineBuf + (size_t) (xStart + x) * 3;
        for (int y = 0; y < chunkH; y++, src += 4, dst += (size_t) imgWidth * 3) {
            dst[0] = src[0]; dst[1] = src[1]; dst[2] = src[2];           // R,G,B hold Y,Cb,Cr
        }
    }
    chunkIndex++;

    if (column == chunksPerLine - 1) {
        long remaining = (long) imgHeight - (long) line * chunkH;      // crop the last line
        int rows = remaining < chunkH ? (int) remaining : chunkH;
        int written = 0;
        while (written < rows) {
            JDIMENSION n = jpeg_write_scanlines(&cinfo, rowPtrs + written, (JDIMENSION) (rows - written));
            if (n == 0) break;
            written += (int) n;
        }
    }
}

JNIEXPORT void JNICALL JNI_NAME(writeEOF)(JNIEnv *env, jobject thiz) {
    (void) thiz;
    if (!active) { throwJava(env, "java/io/IOException", "writeEOF called without writeHeader"); return; }
    if (setjmp(jerr.jump)) { failWithJpegError(env); return; }
    jpeg_finish_compress(&cinfo);
    int writeFailed = ferror(outFile);
    if (cleanup() || writeFailed) throwJava(env, "java/io/IOException", "Error writing JPEG file");
}
