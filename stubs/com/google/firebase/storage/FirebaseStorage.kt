// Stand-in for Firebase Storage, a server that can't be had: the stored objects are the files under
// stubs/storage/, relative to the working directory (the project root, where Maven runs).
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference(File("stubs/storage"))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val file: File) {
    fun child(path: String) = StorageReference(File(file, path))

    /** A missing object fails the task. */
    val stream: StreamDownloadTask
        get() = try {
            StreamDownloadTask(StreamDownloadTask.TaskSnapshot(FileInputStream(file)), null)
        } catch (e: IOException) {
            // A missing file fails with the FileNotFoundException itself. Firebase Storage fails
            // with a StorageException for an object that is not found.
            StreamDownloadTask(null, e)
        }
}

class StreamDownloadTask internal constructor(snapshot: TaskSnapshot?, exception: Exception?) :
    Task<StreamDownloadTask.TaskSnapshot>(snapshot, exception) {
    class TaskSnapshot internal constructor(val stream: InputStream)
}
