/*
 * Gathers helpers for loading media and native code. Static utilities find native libraries inside
 * the app's base and split APKs, copy content URIs into cache files, and pick retry delays and
 * fallbacks after load errors. The class itself implements many small interfaces, each method
 * doing one fixed job. The int kind passed at construction decides what create and construct
 * build, so one class serves as several factories. getSourceDirs feeds both findLibraryEntry and
 * getSupportedAbis, and getPathFromUri uses getFileExtension and getBaseName to name the file it
 * copies.
 */
package app.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import appservices.AppService;

import callbacks.Callback;

import checks.NullChecks;

import codec.CodecListAccess;

import com.google.android.gms.common.internal.PendingResultUtil;

import common.ParserException;

import components.ComponentFactory;

import concurrent.ExecutorHolder;
import concurrent.FutureHandle;
import concurrent.MainThread;
import concurrent.SerialExecutor;

import config.Settings;

import container.Container;
import container.ContainerSource;

import datasource.CleartextBlockedException;
import datasource.DataSourceException;
import datasource.DataSpec;
import datasource.InvalidResponseCodeException;
import datasource.UdpException;

import fallback.FallbackSelection;

import helpers.MediaUtil;

import io.flutter.plugins.webviewflutter.F_2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import json.LinkedTreeMap;
import json.ObjectConstructor;

import linker.Linker;

import load.LoadErrorInfo;

import platform.PlatformApp;
import platform.PlatformOptions;
import platform.PlatformRegistry;

import profile.ResultCallback;

import rtp.ChannelFactory;
import rtp.DataChannel;
import rtp.TransferChannelFactory;
import rtp.UdpChannel;

import services.DefaultService;

import supply.ValueSupplier;

import support.CameraCharacteristicsAccess;
import support.Holder;

import time.Clock;

import transform.Mapper;

import upstream.FallbackOptions;
import upstream.UnexpectedLoaderException;

public class MediaSupport implements Mapper, ValueSupplier, ResultCallback, Clock, CodecListAccess, ChannelFactory, PendingResultUtil.ResultConverter, ObjectConstructor, ComponentFactory, Callback {
    /**
     * Selects the branch taken in create and construct; the five-argument constructor always sets
     * it to 22.
     */
    public final int kind;

    public MediaSupport(int kind) {
        this.kind = kind;
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed, so callers can use
     * this in cleanup paths without a try block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Searches each APK from getSourceDirs in order, base first, and within each APK tries abis in
     * array order, so earlier ABIs take priority. On a match it returns a Holder with the
     * still-open ZipFile in first and the entry in second, and the caller must close that ZipFile.
     * APKs without a match are closed. Returns null when no APK holds the library or none can be
     * opened.
     */
    public static Holder findLibraryEntry(Context context, String[] abis, String libraryName, Linker linker) {
        String[] sourceDirs = getSourceDirs(context);
        int length = sourceDirs.length;
        int i = 0;
        while (true) {
            ZipFile zipFile = null;
            if (i >= length) {
                return null;
            }
            String sourceDir = sourceDirs[i];
            // Opening the APK is attempted up to five times.
            int attempt = 0;
            while (true) {
                int nextAttempt = attempt + 1;
                if (attempt >= 5) {
                    break;
                }
                try {
                    zipFile = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);
                } catch (IOException unused) {
                    attempt = nextAttempt;
                    continue;
                }
                break;
            }
            // zipFile stays null when all five open attempts failed; that APK is skipped.
            if (zipFile != null) {
                int round = 0;
                while (true) {
                    int nextRound = round + 1;
                    if (round >= 5) {
                        break;
                    }
                    int abiCount = abis.length;
                    for (int j = 0; j < abiCount; j++) {
                        String abi = abis[j];
                        char separatorChar = File.separatorChar;
                        // For abi "arm64-v8a" and libraryName "libfoo.so" this builds
                        // "lib/arm64-v8a/libfoo.so" on a '/' separator platform.
                        String entryName = "lib" + separatorChar + abi + separatorChar + libraryName;
                        linker.log("Looking for %s in APK %s...", entryName, sourceDir);
                        ZipEntry entry = zipFile.getEntry(entryName);
                        if (entry != null) {
                            Holder holder = new Holder(0);
                            holder.first = zipFile;
                            holder.second = entry;
                            return holder;
                        }
                    }
                    round = nextRound;
                }
                try {
                    zipFile.close();
                } catch (IOException unused) {
                }
            }
            i++;
        }
    }

    /**
     * Only HTTP responses 403, 404, 410, 416, 500 and 503 lead to a fallback. Type 1 is preferred
     * with 300000 ms (five minutes), and type 2 with 60000 ms is used only when type 1 is
     * unavailable. Any other exception or status code, or no available type, gives null.
     */
    public static FallbackSelection getFallbackSelection(FallbackOptions options, LoadErrorInfo info) {
        IOException exception = info.exception;
        if (exception instanceof InvalidResponseCodeException) {
            int responseCode = ((InvalidResponseCodeException) exception).responseCode;
            if (responseCode == 403 || responseCode == 404 || responseCode == 410 || responseCode == 416 || responseCode == 500 || responseCode == 503) {
                if (options.isFallbackAvailable(1)) {
                    return new FallbackSelection(1, 300000L);
                }
                if (options.isFallbackAvailable(2)) {
                    return new FallbackSelection(2, 60000L);
                }
            }
        }
        return null;
    }

    /**
     * Returns the extension with a leading dot, such as ".png", or null. Content URIs are resolved
     * through the resolver's MIME type, and other URIs through their path. Any exception, such as
     * a null scheme or path, yields null.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension;
        try {
            if (uri.getScheme().equals("content")) {
                extension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(context.getContentResolver().getType(uri));
            } else {
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath()))
                        .toString());
            }
        } catch (Exception e) {
            return null;
        }
        if (extension != null && !extension.isEmpty()) {
            return ".".concat(extension);
        }
        return null;
    }

    /**
     * Copies the URI's content into a file inside a new randomly named directory under the cache
     * dir and returns that file's path. Returns null on IOException or SecurityException.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            String uuid = UUID.randomUUID().toString();
            File targetDirectory = new File(context.getCacheDir(), uuid);
            targetDirectory.mkdir();
            targetDirectory.deleteOnExit();
            String fileName = null;
            try (Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{"_display_name"}, null, null, null)) {
                // The display name, when present, is reduced to a bare file name, so a name
                // holding path parts cannot place the file outside targetDirectory.
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 1) {
                    fileName = getBaseName(cursor.getString(0));
                }
            }
            String extension = getFileExtension(context, uri);
            if (fileName == null) {
                Log.w("FileUtils", "Cannot get file name for " + uri);
                // With no display name the file is named "image_picker" plus the detected
                // extension, or "image_picker.jpg" when none is known.
                fileName = "image_picker".concat(extension == null ? ".jpg" : extension);
            } else if (extension != null) {
                // The detected extension replaces the name's own. For example, "photo.png" with a
                // resolved ".jpg" becomes "photo.jpg", and "notes" becomes "notes.jpg". Without a
                // detected extension the name is kept as is.
                StringBuilder builder = new StringBuilder();
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot >= 0) {
                    fileName = fileName.substring(0, lastDot);
                }
                fileName = builder.append(fileName).append(extension).toString();
            }
            File file = new File(targetDirectory, fileName);
            try (OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                return file.getPath();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Keeps only the last path part, so "a/b/c.txt" gives "c.txt". Null, empty, "." and ".." give
     * null because they are not usable file names.
     */
    private static String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return null;
        }
        return baseName;
    }

    /**
     * Returns the wait before the next load attempt. The delay grows 1000 ms per prior error and
     * is capped at 5000 ms: errorCount 1 gives 0, 3 gives 2000, and 7 gives 5000.
     */
    public static long getRetryDelayMs(LoadErrorInfo info) {
        Throwable exception = info.exception;
        // These failures are never retried.
        if (!(exception instanceof ParserException) && !(exception instanceof FileNotFoundException) && !(exception instanceof CleartextBlockedException) && !(exception instanceof UnexpectedLoaderException)) {
            // Walks the whole cause chain, so a DataSourceException with reason 2008 nested inside
            // another exception also stops retrying.
            for (; exception != null; exception = exception.getCause()) {
                if (exception instanceof DataSourceException && ((DataSourceException) exception).reason == 2008) {
                    return -9223372036854775807L;
                }
            }
            return Math.min((info.errorCount - 1) * 1000, 5000);
        }
        return -9223372036854775807L;
    }

    /**
     * Collects the ABI directory names under "lib/" that contain libraryName, from every readable
     * APK. For example, entry "lib/arm64-v8a/libfoo.so" adds "arm64-v8a". The set removes
     * duplicates across split APKs, and the array order is not defined. APKs that fail to open are
     * skipped.
     */
    public static String[] getSupportedAbis(Context context, String libraryName) {
        char separatorChar = File.separatorChar;
        // The capture group excludes the separator, so only a single directory level between "lib"
        // and the library name matches.
        Pattern pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName);
        HashSet<String> abis = new HashSet<>();
        for (String sourceDir : getSourceDirs(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(sourceDir), ZipFile.OPEN_READ);
            } catch (IOException unused) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    abis.add(matcher.group(1));
                }
            }
            closeQuietly(zipFile);
        }
        return abis.toArray(new String[abis.size()]);
    }

    /**
     * Puts the base APK path first, followed by any split APK paths. Callers that search in array
     * order therefore check the base APK before the splits.
     */
    public static String[] getSourceDirs(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs != null && splitSourceDirs.length != 0) {
            String[] sourceDirs = new String[splitSourceDirs.length + 1];
            sourceDirs[0] = applicationInfo.sourceDir;
            System.arraycopy(splitSourceDirs, 0, sourceDirs, 1, splitSourceDirs.length);
            return sourceDirs;
        }
        return new String[]{applicationInfo.sourceDir};
    }

    /**
     * Opens two UDP channels on adjacent ports and returns the one on the even port, with the
     * other linked as its partner. For example, a first port of 5004 pairs with 5005 and returns
     * the first channel, while 5005 pairs with 5004 and returns the second. If either open fails,
     * both channels are closed and the exception is rethrown.
     */
    @Override
    public DataChannel createAndOpenDataChannel(int trackId) throws UdpException {
        UdpChannel channel = new UdpChannel();
        UdpChannel partnerChannel = new UdpChannel();
        try {
            DataSpec spec = MediaUtil.getIncomingSpec(0);
            channel.dataSource.open(spec);
            int localPort = channel.getLocalPort();
            // The channel on the even port leads the pair.
            boolean evenPort = localPort % 2 == 0;
            int partnerPort = evenPort ? localPort + 1 : localPort - 1;
            DataSpec partnerSpec = MediaUtil.getIncomingSpec(partnerPort);
            partnerChannel.dataSource.open(partnerSpec);
            if (evenPort) {
                channel.partner = partnerChannel;
                return channel;
            }
            partnerChannel.partner = channel;
            return partnerChannel;
        } catch (IOException e) {
            MediaUtil.closeQuietly(channel);
            MediaUtil.closeQuietly(partnerChannel);
            throw e;
        }
    }

    /**
     * Identity mapping: the input is returned unchanged.
     */
    @Override
    public Object apply(Object obj) {
        return obj;
    }

    @Override
    public MediaCodecInfo getCodecInfoAt(int index) {
        return MediaCodecList.getCodecInfoAt(index);
    }

    @Override
    public Object convert(com.google.android.gms.common.api.Result result) {
        return null;
    }

    @Override
    public ChannelFactory createFallbackFactory() {
        return new TransferChannelFactory();
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isFeatureRequired(String feature, MediaCodecInfo.CodecCapabilities capabilities) {
        return false;
    }

    @Override
    public int getCodecCount() {
        return MediaCodecList.getCodecCount();
    }

    /**
     * Each call builds a new SerialExecutor over its own new single-thread executor; nothing is
     * shared between calls.
     */
    @Override
    public Object get() {
        return new SerialExecutor(Executors.newSingleThreadExecutor());
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void stop() {
    }

    @Override
    public void onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Logs the named result code. Codes 6, 7 and 8 are logged as errors with data cast to
     * Throwable, so for those codes data must be a Throwable or null. The other codes are logged
     * at debug level, and unknown codes log an empty message.
     */
    @Override
    public void onResult(int code, Object data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
            return;
        }
        Log.e("ProfileInstaller", message, (Throwable) data);
    }

    @Override
    public Object create(Container container) {
        switch (kind) {
            case 18: {
                container.get(PlatformApp.class);
                return new DefaultService(0);
            }
            case 19: {
                container.get(PlatformOptions.class);
                return new PlatformRegistry(0);
            }
            default: {
                PlatformApp app = (PlatformApp) container.get(PlatformApp.class);
                return new AppService(app);
            }
        }
    }

    @Override
    public boolean isFeatureSupported(String feature, String mimeType, MediaCodecInfo.CodecCapabilities capabilities) {
        // Reports support only for the "secure-playback" feature on "video/avc"; every other
        // feature or MIME type gives false, and capabilities is not consulted.
        return "secure-playback".equals(feature) && "video/avc".equals(mimeType);
    }

    @Override
    public boolean secureDecodersExplicit() {
        return false;
    }

    /**
     * Serializes the list with Java object serialization and Base64-encodes the bytes;
     * Base64.DEFAULT inserts line breaks in long output. A list holding non-serializable elements
     * fails with an IOException from writeObject.
     */
    public String encodeList(List list) throws IOException {
        NullChecks.checkParameter(list, "list");
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(list);
            objectOutputStream.flush();
            String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            NullChecks.checkExpression(encoded, "encodeToString(...)");
            return encoded;
        } catch (RuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object construct() {
        switch (kind) {
            case 12:
                return new LinkedTreeMap();
            default:
                return new ConcurrentSkipListMap<>();
        }
    }

    /**
     * Maps code 7 to 6 and every other code to 3.
     */
    public int mapCode(int code) {
        if (code == 7) {
            return 6;
        }
        return 3;
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Fixes kind at 22. Reads the supported hardware level from the camera characteristics and
     * posts a task built from them to the main thread. The source, handle and holder arguments are
     * not used here.
     */
    public MediaSupport(ContainerSource source, CameraCharacteristicsAccess characteristics, Settings settings, FutureHandle handle, ExecutorHolder holder) {
        this.kind = 22;
        characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        new PlatformRegistry(settings);
        MainThread.post(new F_2(characteristics, 16));
    }
}
