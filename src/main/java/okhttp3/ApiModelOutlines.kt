/*
 * Top-level wrappers that build an empty future and two file-system exceptions, read a ClassValue,
 * or do nothing, each forwarding straight to the JDK call.
 */
package okhttp3

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture

fun CompletableFuture(): CompletableFuture<Any> {
    return java.util.concurrent.CompletableFuture()
}

fun noOp() {}

/**
 * ClassValue.get computes the value for c on its first call and returns that same cached value
 * afterwards.
 */
fun getCachedValue(o: ClassValue<*>, c: Class<*>): Any? {
    return o.get(c)
}

fun FileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
    return java.nio.file.FileSystemException(file, other, reason)
}

fun NoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
    return java.nio.file.NoSuchFileException(file, other, reason)
}
