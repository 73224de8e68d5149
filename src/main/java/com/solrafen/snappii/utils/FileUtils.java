/*
 * File helpers for an Android app: copying streams and files, extracting zip archives into a
 * directory, and bringing shared content URIs into app storage. resolveContent ties several
 * together: getFilenameFromUri picks a name from the URI or from the provider's display name and
 * MIME type, a file is created in the app's downloads storage, and writeStreamToFile copies the
 * content into it. Other methods derive extensions and MIME types from names and build URIs that
 * go through a FileProvider on newer API levels.
 */
package com.solrafen.snappii.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.google.common.base.Splitter;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public final class FileUtils
{
	/**
	 * Closes both streams in every case, including the caller's input stream. Copy failures are
	 * logged, not thrown, so a partly written file can remain.
	 */
	public static void writeStreamToFile(InputStream is, File file)
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			IoUtils.copyStream(is, os, null);
		}
		catch (Exception e)
		{
			Timber.e(e);
		}finally
		{
			IoUtils.closeSilently(is);
			IoUtils.closeSilently(os);
		}
	}

	public static void unzip(File unzipFile, File resultDir)
	{
		try
		{
			// The stream overload closes this stream through its ZipInputStream; its success flag
			// is dropped here, and an open failure is only logged.
			FileInputStream fin = new FileInputStream(unzipFile);
			unzip(fin, resultDir);
		}
		catch (Exception e)
		{
			Timber.e(e, "Decompress unzip");
		}
	}

	/**
	 * Returns whether every entry was extracted; a truncated or corrupt archive gives false.
	 */
	public static boolean unzip(InputStream in, File resultDir)
	{
		// Stays true only if every entry is written; a failing entry is logged and extraction
		// continues with the next one.
		boolean complete = true;
		try (ZipInputStream zin = new ZipInputStream(in))
		{
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{

				try
				{
					// Entry names are appended to the target path as they are, so a name such as
					// a/../../x resolves outside; the trailing separator in the check also stops a
					// sibling directory like out2 from passing for a target named out.
					File file = new File(resultDir.getAbsolutePath() + "/" + ze.getName());
					// reject entries that would be written outside the target directory
					if (!file.getCanonicalPath().startsWith(resultDir.getCanonicalPath() + File.separator))
					{
						throw new IOException("Zip entry is outside of the target dir: " + ze.getName());
					}
					if (ze.isDirectory())
					{
						DirUtils.createDirectory(file);
						continue;
					}
					DirUtils.createDirectory(file.getParentFile());
					try (FileOutputStream fout = new FileOutputStream(file))
					{
						IoUtils.copyStream(zin, fout, null);

						zin.closeEntry();
						fout.flush();
					}
				}
				catch (Exception e)
				{
					Timber.e(e, "Decompres file unzip");
					complete = false;
				}
			}
		}
		catch (Exception e)
		{
			Timber.e(e, "Decompress unzip");
			complete = false;
		}
		return complete;
	}

	/**
	 * Creates dst when missing, then overwrites it with src's bytes through a channel transfer;
	 * both streams are closed even when the transfer throws.
	 */
	public static void copy(File src, File dst) throws IOException
	{
		if (!dst.exists())
		{
			if (!dst.createNewFile())
			{
				throw new IOException("Cannot create file " + dst.getAbsolutePath());
			}
		}
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try
		{
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
	}

	/**
	 * Copies the content behind uri into downloads storage as dir_name.ext; dir img, name
	 * photo.jpg and ext png give img_photo.jpg.png, and an empty ext adds no suffix. Without a
	 * provider name, the current time in milliseconds is used. An IOException from opening the
	 * stream still returns the created file; null comes back only when creating the file throws.
	 */
	public static File resolveContent(Context context, String dir, String ext, Uri uri)
	{
		File resultFile = null;
		try
		{
			String fileName = getFilenameFromUri(context, uri);
			if (org.apache.commons.lang3.StringUtils.isEmpty(fileName))
			{
				fileName = Long.toString(System.currentTimeMillis());
			}
			resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newFile(dir.concat("_").concat(fileName) + (ext.isEmpty() ? "" : "." + ext));

			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			writeStreamToFile(inputStream, resultFile);
		}
		catch (IOException e)
		{
			Timber.e(e);
		}
		return resultFile;
	}

	public static String getFilenameFromUri(Context context, Uri uri)
	{
		// The permission check is only logged; the lookup continues whatever it returns.
		int res = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Timber.i("FLAG_GRANT_READ_URI_PERMISSION Permission result: " + res);

		String fileName = "";
		String scheme = uri.getScheme();
		// Schemes other than file and content give an empty name, and a null scheme throws here.
		if (scheme.equals("file"))
		{
			fileName = uri.getLastPathSegment();
		}
		else if (scheme.equals("content"))
		{
			String[] proj = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE };
			Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
				fileName = cursor.getString(columnIndex);

				// When the display name has no extension, one is taken from the provider's MIME
				// type; scan with image/jpeg becomes scan.jpg.
				String extension = getFileExtension(fileName);
				if (extension.isEmpty())
				{
					cursor.moveToFirst();
					columnIndex = cursor.getColumnIndexOrThrow(proj[1]);

					String fileType = cursor.getString(columnIndex);
					if (fileType != null && !fileType.isEmpty())
					{
						extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
						if (extension != null)
						{
							fileName += "." + extension;
						}
					}
				}
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return fileName;
	}

	public static String getFileExtension(File file)
	{
		// A file that does not exist gives an empty extension even when its name has one.
		return file.exists() ? getFileExtension(file.getName()) : "";
	}

	public static String getMimeType(Context ctx, File file)
	{
		Uri returnUri = Uri.fromFile(file);
		if (ContentResolver.SCHEME_FILE.equals(returnUri.getScheme()))
		{
			String fileExtension = getFileExtension(file);
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		}
		return ctx.getContentResolver().getType(returnUri);
	}

	public static String getFileExtension(String name)
	{
		// Splits on dots and drops empty parts, so archive.tar.gz gives gz, while .bashrc and
		// name. give empty because only one part remains.
		List<String> fileNameParts = Splitter.on('.').omitEmptyStrings().splitToList(name);
		return fileNameParts.size() >= 2 ? fileNameParts.get(fileNameParts.size() - 1) : "";
	}

	public static boolean isFileExists(String fileSRC)
	{
		return new File(fileSRC).exists();
	}

	public static Uri convertUriForFileProvider(@NonNull Context context, @NonNull File file)
	{
		return convertUriForFileProvider(context, file, false);
	}

	public static Uri convertUriForFileProvider(@NonNull Context context, @NonNull File file, boolean forceUsingFileProvider)
	{
		// Below API 21 a plain file URI is returned unless forced; otherwise the file goes through
		// the FileProvider with this authority, which throws when the file lies outside the
		// provider's configured paths.
		return Build.VERSION.SDK_INT < 21 && !forceUsingFileProvider ?
				Uri.fromFile(file) :
				FileProvider.getUriForFile(context, "com.snappii.project_database.fileprovider", file);
	}

	public static Uri convertUriForFileProvider(@NonNull Context context, @NonNull Uri uri)
	{
		// On API 21 and up the URI's path is read as a file path and rewrapped through the
		// provider; older versions get the URI back unchanged.
		return Build.VERSION.SDK_INT >= 21 ? convertUriForFileProvider(context, new File(uri.getPath())) : uri;
	}

}
