/*
 * Finds device photos and videos that show a pet and are not yet backed up. startSearch runs on
 * its own thread: it counts MediaStore rows, loads one ImageClassifier per core, walks the image
 * and video tables, and checks each path against BackupRecords. Each file with no record goes to a
 * ScanPhoto task, on the pool or on a spare thread. That task classifies a thumbnail or video
 * frames and, on a pet match, adds the asset to BackupData's shared list and totals. Progress,
 * completion and cancellation reach BackupSearcherInterface through runnables posted to the main
 * looper, and cancelSearch sets a flag that the loops and tasks check.
 */
package com.seltemex.petphotosaver.main.backup

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log

import com.seltemex.petphotosaver.infrastructure.PKAsset
import com.seltemex.petphotosaver.infrastructure.PKPhoneAsset
import com.seltemex.petphotosaver.infrastructure.drive.PKC_FileSystem
import com.seltemex.petphotosaver.infrastructure.drive.PKC_SAF_FileSystem
import com.seltemex.petphotosaver.main.backup.tensorFlowLite.ImageClassifier
import com.seltemex.petphotosaver.main.backup.tensorFlowLite.TFResult
import com.seltemex.petphotosaver.supportingFiles.PetPhotoSaver
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.utils.getTAG

import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class BackupSearcher(private val searchInterface: BackupSearcherInterface, private val context: Context)
{
	/**
	 * Sizes both the classifier set and the pool's starting thread limit; for example, 8 cores
	 * gives 8 classifiers.
	 */
	private val numberOfThreads = Runtime.getRuntime().availableProcessors()

	/**
	 * Set by cancelSearch; the cursor loops, each ScanPhoto and the classifier wait loop check it
	 * so that work stops early.
	 */
	private var isCancelled = false
	internal var filesToSearch = 0
	/**
	 * Incremented under this searcher's lock by the already-backed-up path in
	 * checkAssetNeedsBackup and at the end of each ScanPhoto, so counts from many threads are not
	 * lost.
	 */
	internal var filesSearched = 0
	/**
	 * Every callback is posted here, so BackupSearcherInterface methods run on the main thread.
	 */
	private var mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Records of earlier backups, which isAssetAlreadyBackedUp queries by file path.
	 */
	private val pkTransferLog = BackupRecords(PetPhotoSaver.getContext())

	private val imageClassifiers: ArrayList<ImageClassifier> = ArrayList()
	// Scans started on their own threads by submitRunnableTask, all from the search thread.
	private val scanThreads: ArrayList<Thread> = ArrayList()

	/**
	 * No core threads; idle workers end after 60 seconds, and waiting tasks go into an unbounded
	 * queue.
	 */
	private val mPool = ThreadPoolExecutor(0, numberOfThreads, 60000L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

	private val searchStarted = Runnable {
		Log.e(this.getTAG(), "backupStarted")
		this.searchInterface.didStartSearching()
	}

	private val savedFileForBackup = Runnable {
		Log.e(this.getTAG(), "savedFileForBackup")
		this.searchInterface.didSearchFile(true)
	}

	private val skippedFileForBackup = Runnable {
		Log.e(this.getTAG(), "skippedFileForBackup")
		this.searchInterface.didSearchFile(false)
	}

	private val searchCancelled = Runnable {
		Log.e(this.getTAG(), "searchCancelled")
		this.searchInterface.searchIsCanceled()
	}

	private val searchCompleted = Runnable {
		Log.e(this.getTAG(), "searchCompleted")
		this.searchInterface.searchIsComplete()
	}

	private val imageProjection = arrayOf(
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.SIZE,
		MediaStore.Images.Media.DATE_ADDED,
		MediaStore.Images.Media.DATE_MODIFIED,
		MediaStore.Images.Media.DATE_TAKEN
	)
	/**
	 * The image columns plus DURATION, which becomes asset.duration and decides which frames
	 * isPetPhoto samples.
	 */
	private val videoProjection = arrayOf(
		MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.DATE_MODIFIED,
		MediaStore.Video.Media.DATE_TAKEN,
		MediaStore.Video.VideoColumns.DURATION
	)

	/**
	 * Runs on a new background thread. Completion is posted only after every scan task, pooled or on
	 * its own thread, has finished, so classifiers are never closed while a scan still uses them.
	 */
	fun startSearch()
	{
		Log.e(this.getTAG(), "Post start searching")
		Thread {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

			// Posted before counting, so the UI learns of the start before the queries run.
			this.mainHandler.post(this.searchStarted)

			// Counts the rows of the image and video passes that run below, taken before they run.
			this.filesToSearch = (if (Preferences.isPhotosEnabled()) this.getMediaCount(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) else 0) +
				(if (Preferences.isVideoEnabled()) this.getMediaCount(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) else 0)

			// Classifiers must exist before any scan runs, since classifyBitmap waits for a free
			// one; a load failure cancels the search instead.
			this.initTensorFlowAndLoadModel()

			if (Preferences.isPhotosEnabled())
			{
				this.searchImageFiles()
			}

			if (Preferences.isVideoEnabled())
			{
				this.searchVideoFiles()
			}

			// Every submission has happened by now; shutdown lets queued tasks finish, and
			// awaitTermination below blocks until they do.
			this.mPool.shutdown()

			try
			{
				this.mPool.awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.SECONDS)
				// Scans started by submitRunnableTask on their own threads are not pool tasks, so
				// each one is joined separately.
				for (scanThread in this.scanThreads) scanThread.join()
			}
			catch (e: InterruptedException)
			{
				e.printStackTrace()
			}

			for (imageClassifier in this.imageClassifiers)
			{
				imageClassifier.close()
			}

			// A cancelled run, including one whose classifier load failed, reports cancellation
			// instead of completion.
			this.mainHandler.post(if (this.isCancelled) this.searchCancelled else this.searchCompleted)
		}.start()
	}

	/**
	 * Returns the number of rows the query yields for uri, or 0 when the resolver returns no
	 * cursor; the cursor is closed before returning.
	 */
	private fun getMediaCount(uri: Uri): Int
	{
		val cursor: Cursor? = this.context.contentResolver.query(
			uri,
			this.imageProjection,
			null,
			null,
			null
		)
		val count = if (cursor != null)
		{
			cursor.count
		}
		else
		{
			0
		}
		if (cursor != null)
		{
			cursor.close()
		}
		return count
	}


	/**
	 * Loads numberOfThreads classifiers, so up to that many scans can classify at once. The
	 * context must be an Activity or the cast throws. If a load throws IOException, the
	 * classifiers made before it stay in the list and the search is cancelled.
	 */
	private fun initTensorFlowAndLoadModel()
	{
		try
		{
			for (i in 0 until this.numberOfThreads)
			{
				this.imageClassifiers.add(ImageClassifier(this.context as Activity))
			}
		}
		catch (e: IOException)
		{
			e.printStackTrace()
			this.cancelSearch()
		}
	}

	fun cancelSearch()
	{
		this.isCancelled = true
		if (!this.mPool.isShutdown)
		{
			// shutdownNow drops queued scans and interrupts running ones, so awaitTermination in
			// startSearch can return once the running scans end.
			this.mPool.shutdownNow()
		}
	}

	/**
	 * Wraps each image row's path as a picture asset named after its parent folder, and passes
	 * files under the size limit to checkAssetNeedsBackup.
	 */
	private fun searchImageFiles()
	{
		Log.e(this.getTAG(), "Searching image files")

		val cursor: Cursor? = this.context.contentResolver.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			this.imageProjection,
			null,
			null,
			null
		)

		cursor?.let {

			if (it.count > 0)
			{
				// Raises the pool limit to the row count; for example, 1200 images allows up to
				// 1200 workers. An empty table leaves the limit as it was.
				mPool.maximumPoolSize = it.count
			}

			// Stops reading rows as soon as the search is cancelled; the cursor is closed after
			// the loop either way.
			while (it.moveToNext() && !this.isCancelled)
			{
				// A row without a path has no file to back up.
				val path =
					it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: continue
				val file = File(path)

				val asset = PKPhoneAsset(file, PKAsset.PKAssetType.kAssetPicture, file.parentFile?.name)

				// Directories, and files of 4000000000 bytes or more, are left out without being
				// counted.
				if (!isCancelled &&
					asset.fileSize < 4000000000L &&
					!file.isDirectory)
				{
					checkAssetNeedsBackup(asset)
				}
			}

			it.close()
		}
	}

	/**
	 * Like searchImageFiles but for video rows, also copying each row's duration onto the asset.
	 */
	private fun searchVideoFiles()
	{
		Log.e(this.getTAG(), "Searching image files")

		val cursor: Cursor? = this.context.contentResolver.query(
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			this.videoProjection,
			null,
			null,
			null
		)

		cursor?.let {

			if (it.count > 0)
			{
				mPool.maximumPoolSize = it.count
			}

			while (it.moveToNext() && !this.isCancelled)
			{
				val path =
					it.getString(it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)) ?: continue

				val file = File(path)

				val duration = it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))

				val asset = PKPhoneAsset(file, PKAsset.PKAssetType.kAssetVideo, file.parentFile?.name)
				asset.duration = duration

				if (!isCancelled &&
					asset.fileSize < 4000000000L &&
					!file.isDirectory)
				{
					checkAssetNeedsBackup(asset)
				}
			}

			it.close()
		}
	}

	/**
	 * A file with a record is counted and reported as skipped right away on this thread; any other
	 * file is counted later by its ScanPhoto.
	 */
	private fun checkAssetNeedsBackup(asset: PKPhoneAsset)
	{
		if (!this.isAssetAlreadyBackedUp(asset))
		{
			this.submitRunnableTask(ScanPhoto(asset))
		}
		else
		{
			Log.e(this.getTAG(), String.format("Skipped file %s for backup. It has already been backed up", asset.assetName))
			synchronized(this) { this.filesSearched++ }
			this.mainHandler.post(this.skippedFileForBackup)
		}
	}

	/**
	 * Runs task on a dedicated thread, kept in scanThreads for joining, when the pool is shut down
	 * or its active workers equal its limit (for example, 8 active of 8). Otherwise the task is
	 * submitted to the pool.
	 */
	private fun submitRunnableTask(task: Runnable)
	{
		if (this.mPool.isShutdown || this.mPool.activeCount == this.mPool.maximumPoolSize)
		{
			this.scanThreads.add(Thread(task).apply { start() })
		}
		else
		{
			this.mPool.submit(task)
		}
	}

	private fun isAssetFromUSBDrive(asset: PKPhoneAsset): Boolean
	{
		// True only when the path contains the current file system's volume name and that file
		// system is the SAF one.
		return asset.filePath.contains(PKC_FileSystem.getInstance().getVolumeName()) && PKC_FileSystem.getInstance() is PKC_SAF_FileSystem
	}

	/**
	 * Looks for a backup record whose ASSETNAME equals the file path and whose SERVICE is BACKUP
	 * RECORDS, and stores the answer in asset.isAssetBackedUp. When cancelled, or for USB-drive
	 * files, it returns false without querying, so USB files always go on to be scanned.
	 */
	private fun isAssetAlreadyBackedUp(asset: PKPhoneAsset): Boolean
	{
		if (!this.isCancelled &&
			!this.isAssetFromUSBDrive(asset))
		{
			// Quotes in the path are doubled so they stay inside the SQL string literal
			val selection = BackupRecords.ASSETNAME + " = '" +
					asset.filePath.replace("'", "''") +
					"' AND " + BackupRecords.SERVICE + " = 'BACKUP RECORDS'"

			val cursor = this.pkTransferLog.queryUploaded(selection)
			asset.isAssetBackedUp = cursor != null && cursor.moveToNext()
			cursor?.close()

			return asset.isAssetBackedUp
		}

		return false
	}

	/**
	 * Reads the frame nearest time milliseconds into the video and scales it to a 224x224
	 * thumbnail, recycling the full frame. It returns null if the file can't be read.
	 */
	private fun getVideoFrame(time: Long, filePath: String): Bitmap?
	{
		val mmr = MediaMetadataRetriever()
		var bitmap: Bitmap? = null
		try
		{
			mmr.setDataSource(filePath)
			bitmap = mmr.getFrameAtTime(time * 1000) // ms to the µs that it takes
		}
		catch (ex: RuntimeException)
		{
			// Leave the frame null if the file can't be read
		}
		finally
		{
			try
			{
				mmr.release()
			}
			catch (ex: RuntimeException)
			{
				// Ignore failures while cleaning up.
			}

		}

		return if (bitmap == null) null
		else ThumbnailUtils.extractThumbnail(
			bitmap,
			224,
			224,
			ThumbnailUtils.OPTIONS_RECYCLE_INPUT
		)
	}

	/**
	 * Takes a free classifier for one scan. Synchronized, so two scans never take the same one;
	 * classifyFrame frees it again when it returns.
	 */
	@Synchronized
	private fun takeClassifier(imageClassifier: ImageClassifier): Boolean
	{
		if (!imageClassifier.isAvailable) return false
		imageClassifier.isAvailable = false
		return true
	}

	/**
	 * Spins over imageClassifiers until takeClassifier wins one, then classifies bitmap and
	 * recycles it. Returns an empty list when cancelled while waiting or when classification
	 * throws.
	 */
	private fun classifyBitmap(bitmap: Bitmap): ArrayList<TFResult>
	{
		try
		{
			var classifier: ImageClassifier? = null;

			val startTime = SystemClock.uptimeMillis()

			Log.d(this.getTAG(), "Timecost to get byte buffer helper: "
						+ (SystemClock.uptimeMillis() - startTime).toString())

			// Wait until one of the classifiers is free
			while (classifier == null &&
				!isCancelled)
			{
				for (imageClassifier in imageClassifiers)
				{
					if (this.takeClassifier(imageClassifier))
					{
						classifier = imageClassifier
						break
					}
				}
			}

			if (isCancelled) return arrayListOf()

			val results: ArrayList<TFResult> = classifier!!.classifyFrame(bitmap)

			Log.d(this.getTAG(), "Timecost to get thumbnail: "
						+ (SystemClock.uptimeMillis() - startTime).toString())

			bitmap.recycle()

			return results
		}
		catch (e: Exception)
		{
			Log.e(this.getTAG(), e.toString())
		}

		return arrayListOf()
	}

	/**
	 * One task for each file not yet backed up; classification decides whether the asset joins the
	 * backup set.
	 */
	inner class ScanPhoto(private val asset: PKPhoneAsset) : Runnable
	{
		override fun run()
		{
			// Scans run at foreground priority, while the search thread runs at background
			// priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)

			if (isCancelled) return

			val isPhoto = this.isPetPhoto(this.asset)

			if (isPhoto &&
				!isCancelled)
			{
				// The byte and asset totals use atomic updates, and the list is added to under its
				// lock, because many scan tasks write them at once.
				synchronized(BackupData.getInstance().backupImages) { BackupData.getInstance().backupImages.add(this.asset) }
				BackupData.getInstance().bytesToCopy.addAndGet(this.asset.fileSize)
				BackupData.getInstance().assetsToCopy.incrementAndGet()
				Log.e(this.getTAG(), String.format("Saved file %s for backup", this.asset.assetName))
			}
			else
			{
				Log.e(this.getTAG(), String.format("Skipped file %s for backup. It has already been backed up", this.asset.assetName))
			}

			synchronized(this@BackupSearcher) { this@BackupSearcher.filesSearched++ }
			// A true isPhoto reports a saved file and false a skipped one; filesSearched is
			// already updated when the callback runs.
			this@BackupSearcher.mainHandler.post(if (isPhoto) savedFileForBackup else skippedFileForBackup)
		}

		// Collects images to classify: a picture's thumbnail, or two or three video frames chosen
		// by duration. Durations of 1 to 2 take frames at 0 and duration − 1. Above 3, for example
		// 10000, frames come from 0, 5000 and 9999. Any other duration gives no frames, so the
		// method returns false.
		private fun isPetPhoto(asset: PKPhoneAsset): Boolean
		{
			if (isCancelled) return false

			Log.e(this.getTAG(), "isPetPhoto")

			val startTime = SystemClock.uptimeMillis()

			try
			{
				val tfImageThumbnails = ArrayList<Bitmap?>()

				if (asset.assetType == PKAsset.PKAssetType.kAssetPicture)
				{
					tfImageThumbnails.add(asset.thumbnail)
				}
				if (asset.assetType == PKAsset.PKAssetType.kAssetVideo)
				{
					if (asset.duration in 1L..2L)
					{
						// Grab the first and last frames of the video
						tfImageThumbnails.add(getVideoFrame(0, asset.filePath))
						tfImageThumbnails.add(getVideoFrame(asset.duration - 1, asset.filePath))
					}
					else if (asset.duration > 3)
					{
						// Grab the first, middle and last frames of the video
						tfImageThumbnails.add(getVideoFrame(0, asset.filePath))
						tfImageThumbnails.add(getVideoFrame(asset.duration / 2, asset.filePath))
						tfImageThumbnails.add(getVideoFrame(asset.duration - 1, asset.filePath))
					}
				}

				for (thumbnail in tfImageThumbnails)
				{
					// Frames that could not be read are null and are skipped.
					thumbnail?.let {
						for (result in classifyBitmap(it))
						{
							Log.e("RECOGNITION", "Result = ${result.label} Probability = ${result.probability}")

							// The first result labelled pet, ignoring case, with a probability of
							// at least 89 is stored in tfResult and ends the scan as a match;
							// later frames are not classified.
							if (result.label.equals("pet", true) &&
								result.probability >= 89)
							{
								Log.e("SAVING PREDICTION", "Result ${result.label} Probability: ${result.probability}")

								asset.tfResult = result

								Log.d(this.getTAG(), "Timecost to classify pet: "
										+ (SystemClock.uptimeMillis() - startTime).toString())

								return true
							}
						}
					}
				}
			}
			catch (e: Exception)
			{
				Log.e(this.getTAG(), e.toString())
			}

			Log.d(this.getTAG(), "Timecost to classify pet: "
					+ (SystemClock.uptimeMillis() - startTime).toString())

			return false
		}
	}
}
