/*
 * Persists a puzzle's fill state, a map from box id to entered text, in one file at the given
 * path. File access runs on the file-system executor, and completions are handed to the
 * main-thread executor, so view models and callbacks are only touched there.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(
    private val path: String,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor
) {
    /**
     * Safe cast for the deserialized object: a value of another type becomes null instead of
     * throwing.
     */
    inline fun <reified T : Any?> Any?.cast() = this as? T

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val exists = File(path).exists()
            mainThreadExecutor.execute {
                completion.invoke(exists)
            }
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (File(path).exists()) {
                val loadedData: Map<String, String>? =
                    Helpers.loadBytesFromDisk(File(path))?.let {
                        Helpers.deserialize(it)?.cast()
                    }
                if (loadedData != null) {
                    mainThreadExecutor.execute {
                        viewModel.setFillState(loadedData)
                        completion(viewModel)
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    completion(viewModel)
                }
            }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // The state is captured on the calling thread before dispatch; fillState builds a new map,
        // so edits made after this call are not part of the background write.
        val puzzleState = viewModel.fillState()
        fileSystemExecutor.execute {
            val destinationLocation = File(path)
            Helpers.serialize(puzzleState)?.let {
                Helpers.saveBytesToDisk(destinationLocation, it)
            }
        }
    }
}
