package com.cybetix.immovie.legacy.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * immovie TV 版自更新管理器
 * 只拉取 android_legacy_tv 包，不更新手机端
 */
public class UpgradeManager {

    /**
     * SharedPreferences file that holds both the ignored version and the host override list.
     */
    private static final String PREFS_NAME = "upgrade";
    /**
     * versionCode the user chose to ignore. Only automatic checks honour it, and the test is
     * equality, so a later, higher version is offered again.
     */
    private static final String KEY_IGNORED_VERSION = "ignored_version_code";

    /**
     * Comma-separated host list read by getUpdateHosts; when set, it replaces UPDATE_HOSTS both
     * for the manifest check and for building download candidates.
     */
    private static final String KEY_UPDATE_HOSTS = "update_hosts";

    // 升级服务器地址（按优先级尝试）；偏好 update_hosts（逗号分隔）可替换这份列表
    private static final String[] UPDATE_HOSTS = {
            "http://lan-box.example:8080",
            "http://192.168.0.104:8080",
            "http://203.0.113.10:38080",
            "https://update-host.example",
    };

    /**
     * Used for dialogs, toasts, package info and storage directories; UI work through it happens
     * inside posted runnables or dialog clicks.
     */
    final Activity mActivity;
    private final SharedPreferences mPrefs;
    private final OkHttpClient mClient;

    /**
     * True from check until the manifest result is handled or every host has failed; check refuses
     * to start while it is set.
     */
    private volatile boolean mChecking;
    /**
     * True from the start of a download until success, final failure or cancellation; check also
     * refuses to start while it is set.
     */
    private volatile boolean mDownloading;
    volatile boolean mIsBackgroundDownload = false; // 用户是否选择了后台下载
    /**
     * Replaced for each candidate URL, so cancelDownload always cancels the request currently in
     * flight.
     */
    private Call mDownloadCall;
    /**
     * The .part file of the running download, which cancelDownload deletes; set to null when the
     * download ends.
     */
    private File mCurrentPartFile;

    // 下载进度对话框
    private AlertDialog mProgressDialog;
    /**
     * Both views are null whenever no progress dialog is showing, and publishProgress returns
     * early in that case.
     */
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    /**
     * Builds the download client from the shared ApiClient client with a read timeout of 0, which
     * OkHttp treats as no read timeout, so a slow APK transfer is not cut off between reads.
     */
    public UpgradeManager(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mClient = ApiClient.getClient().newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    /** 获取当前 TV 版 versionCode */
    public int getVersionCode() {
        // Falls back to 0 when package info can't be read, so any manifest versionCode above 0
        // then counts as newer.
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 获取当前 TV 版 versionName */
    public String getVersionName() {
        // Falls back to an empty string, which is only shown in the "already up to date" toast.
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 升级服务器列表：偏好 update_hosts 中逗号分隔的地址，未设置时为内置地址 */
    private String[] getUpdateHosts() {
        // Splits the preference on commas, trims each part and drops blanks; for example " a, ,b "
        // gives [a, b]. An unset preference yields no hosts, so the built-in array is returned.
        List<String> hosts = new java.util.ArrayList<>();
        for (String host : mPrefs.getString(KEY_UPDATE_HOSTS, "").split(",")) {
            if (!host.trim().isEmpty()) hosts.add(host.trim());
        }
        return hosts.isEmpty() ? UPDATE_HOSTS : hosts.toArray(new String[0]);
    }

    /**
     * 检查更新
     * @param manual 是否手动检查（手动时忽略用户选择"忽略此版本"）
     */
    public void check(boolean manual) {
        // Returns without any message while a check or download is running, even for a manual
        // check.
        if (mChecking || mDownloading) return;
        if (manual) {
            Toast.makeText(mActivity, "正在连接升级服务器...", Toast.LENGTH_SHORT).show();
        }
        // Cleared either when every host has failed or inside the posted handler for a parsed
        // manifest.
        mChecking = true;
        checkWithFallback(manual, 0);
    }

    /**
     * Requests the manifest from hosts[index] and, on any failure, calls itself from the OkHttp
     * callback with index + 1, so hosts are tried strictly one after another. The host list is
     * re-read on each step.
     */
    private void checkWithFallback(final boolean manual, int index) {
        String[] hosts = getUpdateHosts();
        // For example, with four hosts, index 4 means all four have failed.
        if (index >= hosts.length) {
            // 所有地址都尝试过了，全部失败
            mChecking = false;
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (manual && !mActivity.isFinishing()) {
                        Toast.makeText(mActivity, "检查更新失败: 无法连接至升级服务器", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }

        // Every host serves the manifest at the same relative path; the no-cache header asks for a
        // fresh copy.
        Request req = new Request.Builder()
                .url(hosts[index] + "/api/app_update.json")
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "immovie-legacy-upgrade/1.0")
                .build();

        ApiClient.getClient().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                checkWithFallback(manual, index + 1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status moves on to the next host, exactly like a connection
                    // failure.
                    if (!response.isSuccessful()) {
                        response.close();
                        checkWithFallback(manual, index + 1);
                        return;
                    }

                    // A missing body becomes an empty string, which JSONObject rejects; the
                    // exception lands in the catch below and the next host is tried.
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject manifest = new JSONObject(body);

                    // A manifest without versionCode reads as 0, so it is never newer than an
                    // installed code of 0 or more.
                    final int serverVersionCode = manifest.optInt("versionCode", 0);
                    final String serverVersion = manifest.optString("version", "");
                    final boolean hasUpdate = serverVersionCode > getVersionCode();
                    // For example, a stored ignored code of 42 with server code 42 gives true,
                    // while server code 43 gives false and that version is offered.
                    final boolean ignored = mPrefs.getInt(KEY_IGNORED_VERSION, 0) == serverVersionCode;

                    // Result handling and the clearing of mChecking are posted because toasts and
                    // dialogs need the activity's UI thread.
                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            mChecking = false;
                            if (mActivity.isFinishing()) return;

                            if (!hasUpdate) {
                                if (manual) {
                                    Toast.makeText(mActivity, "当前已是最新版本 (v" + getVersionName() + ")", Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }

                            // A manual check shows the dialog even for an ignored version; an
                            // automatic one stays silent.
                            if (!manual && ignored) return;

                            showUpdateDialog(manifest, serverVersion, serverVersionCode);
                        }
                    });
                } catch (Exception e) {
                    checkWithFallback(manual, index + 1);
                } finally {
                    // Runs on every path through the try, including the early return for an
                    // unsuccessful status.
                    response.close();
                }
            }
        });
    }

    /**
     * "立即更新" starts the download, "忽略此版本" stores this versionCode, and "稍后再说" only closes the
     * dialog, so the next automatic check asks again.
     */
    private void showUpdateDialog(final JSONObject manifest, final String serverVersion, final int serverVersionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle("发现新版本 v" + serverVersion)
                .setMessage(manifest.optString("changelog", "有新版本可用，请升级体验！"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAndInstall(manifest, serverVersion, serverVersionCode);
                    }
                })
                .setNegativeButton("稍后再说", null)
                .setNeutralButton("忽略此版本", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply writes the preference asynchronously; the value is read back on
                        // the next check.
                        mPrefs.edit().putInt(KEY_IGNORED_VERSION, serverVersionCode).apply();
                    }
                })
                .show();
    }

    /**
     * Reads platforms.android_legacy_tv from the manifest. The url is required, while a size of 0
     * or an empty sha256 disables that particular check both here and during the download.
     */
    private void downloadAndInstall(final JSONObject manifest, final String serverVersion, final int serverVersionCode) {
        try {
            JSONObject platform = null;
            JSONObject platforms = manifest.optJSONObject("platforms");
            if (platforms != null) platform = platforms.optJSONObject("android_legacy_tv");

            final String url = platform != null ? platform.optString("url", "") : "";
            final long size = platform != null ? platform.optLong("size", 0) : 0;
            final String sha256 = platform != null ? platform.optString("sha256", "") : "";

            // Thrown to the catch at the end of this method, which shows the message in a long
            // toast.
            if (url.isEmpty()) throw new IOException("TV版下载地址为空");

            File targetDir = getUpdateDirectory();
            // For example, version 2.1 with code 21 gives immovie-legacy-v2.1-21.apk, so every
            // version gets its own file name.
            final File targetFile = new File(targetDir, "immovie-legacy-v" + serverVersion + "-" + serverVersionCode + ".apk");

            // A file that already passes size, signature and hash checks skips the network
            // entirely.
            if (targetFile.exists() && isValidApk(targetFile, size, sha256)) {
                showInstallChoiceDialog(targetFile, serverVersion);
                return;
            }

            // Also looks under cacheDir/updates, the directory getUpdateDirectory falls back to
            // when external storage can't be used.
            File cacheDir = new File(mActivity.getCacheDir(), "updates");
            File cacheFile = new File(cacheDir, targetFile.getName());
            if (cacheFile.exists() && isValidApk(cacheFile, size, sha256)) {
                showInstallChoiceDialog(cacheFile, serverVersion);
                return;
            }

            // Any leftover partial file is removed before the download starts.
            final File partFile = new File(targetDir, targetFile.getName() + ".part");
            if (partFile.exists()) partFile.delete();

            // ── 提取 URL 路径部分，构建镜像源列表 ──
            String path = "/download/legacy-tv";
            // Takes everything from the first slash after "://"; a URL whose path is
            // /download/tv.apk yields that path. If no slash follows, indexOf returns -1 and the
            // default path is kept.
            try {
                int pathStart = url.indexOf('/', url.indexOf("://") + 3);
                if (pathStart >= 0) {
                    path = url.substring(pathStart);
                }
            } catch (Exception ignored) {
            }

            // Prefixes every host to the same path, skipping duplicates, then appends the
            // manifest's own URL if it isn't already in the list.
            final List<String> candidates = new java.util.ArrayList<>();
            for (String host : getUpdateHosts()) {
                String candidate = host + path;
                if (!candidates.contains(candidate)) candidates.add(candidate);
            }
            if (!candidates.contains(url)) candidates.add(url);
            // 将公网地址排到最后
            java.util.Collections.sort(candidates, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    boolean aPublic = a.contains("update-host.example") || a.contains("update-ddns.example");
                    boolean bPublic = b.contains("update-host.example") || b.contains("update-ddns.example");
                    if (aPublic && !bPublic) return 1;
                    if (!aPublic && bPublic) return -1;
                    return 0;
                }
            });

            // The dialog is posted, and the flags are set before the first request goes out.
            showProgressDialog();
            mDownloading = true;
            mIsBackgroundDownload = false;
            mCurrentPartFile = partFile;

            // Starts the candidate chain at index 0; each failure advances it by one.
            startDownloadCandidate(candidates, 0, targetFile, partFile, size, sha256, serverVersion);
        } catch (final Exception e) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!mActivity.isFinishing()) {
                        Toast.makeText(mActivity, "更新失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * 尝试下载候选地址列表中的地址 index
     */
    private void startDownloadCandidate(final List<String> candidates, final int index,
                                        final File targetFile, final File partFile,
                                        final long size, final String sha256, final String serverVersion) {
        // End of the chain: resets the flags, removes partial data, closes the progress dialog and
        // reports that every channel failed.
        if (index >= candidates.size()) {
            // 所有地址都失败
            mDownloading = false;
            mIsBackgroundDownload = false;
            if (partFile.exists()) partFile.delete();
            mCurrentPartFile = null;
            dismissProgressDialog();
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!mActivity.isFinishing()) {
                        Toast.makeText(mActivity, "所有下载通道均连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }

        // Each candidate gets a fresh request; mDownloadCall is overwritten so cancellation
        // targets this one.
        final String candidateUrl = candidates.get(index);
        Request req = new Request.Builder()
                .url(candidateUrl)
                .header("User-Agent", "immovie-legacy-upgrade/1.0")
                .build();

        mDownloadCall = mClient.newCall(req);
        mDownloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call stops the chain instead of moving on to the next candidate.
                if (call.isCanceled()) {
                    mDownloading = false;
                    mIsBackgroundDownload = false;
                    return;
                }
                startDownloadCandidate(candidates, index + 1, targetFile, partFile, size, sha256, serverVersion);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cancellation can also arrive after the response headers; the body is closed and
                // nothing is written.
                if (call.isCanceled()) {
                    response.close();
                    return;
                }

                if (!response.isSuccessful()) {
                    // HTTP 错误，尝试下一个候选地址
                    response.close();
                    startDownloadCandidate(candidates, index + 1, targetFile, partFile, size, sha256, serverVersion);
                    return;
                }

                InputStream in = null;
                FileOutputStream out = null;
                try {
                    // A Content-Length of -1 (unknown) or 0 falls back to the manifest size for
                    // progress; if both are 0, publishProgress shows only the megabytes received.
                    long total = response.body() != null ? response.body().contentLength() : -1;
                    if (total <= 0) total = size;

                    in = response.body() != null ? response.body().byteStream() : null;
                    if (in == null) throw new IOException("下载流为空");

                    out = new FileOutputStream(partFile);
                    // The hash is computed while streaming, so the file doesn't need a second read
                    // before the comparison.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");

                    byte[] buffer = new byte[16384];
                    long written = 0;
                    int read;
                    // Copies in 16 KiB chunks until end of stream and posts one progress update
                    // per chunk.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written += read;
                        publishProgress(written, total);
                    }
                    out.flush();

                    // The byte count is compared only when the manifest gives a size; for example,
                    // size 1000 with 999 bytes written fails and tries the next candidate.
                    if (size > 0 && written != size) throw new IOException("下载大小校验失败");
                    String actualSha = bytesToHex(digest.digest());
                    // An empty manifest hash skips this comparison; letter case is ignored because
                    // bytesToHex produces lowercase hex.
                    if (!sha256.isEmpty() && !actualSha.equalsIgnoreCase(sha256)) {
                        throw new IOException("SHA-256 校验失败");
                    }
                    // The signature check runs on the part file, so nothing reaches the target
                    // name without passing it.
                    if (!isOwnSignedApk(partFile)) throw new IOException("安装包签名校验失败");

                    // A failed rename goes to the catch below, which deletes the part file and
                    // tries the next candidate.
                    if (!partFile.renameTo(targetFile)) {
                        throw new IOException("保存安装包失败");
                    }

                    // State is reset before the install dialog is posted, so a new check is
                    // allowed once the download has finished.
                    mDownloading = false;
                    mIsBackgroundDownload = false;
                    mCurrentPartFile = null;

                    dismissProgressDialog();

                    ThreadHelper.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity.isFinishing()) return;
                            showInstallChoiceDialog(targetFile, serverVersion);
                        }
                    });
                } catch (Exception e) {
                    // 下载失败，尝试下一个候选地址（用户已取消时不再继续）
                    try {
                        // Deleting the part file lets the next candidate start from empty.
                        if (partFile.exists()) partFile.delete();
                        if (!call.isCanceled()) {
                            startDownloadCandidate(candidates, index + 1,
                                    targetFile, partFile, size, sha256, serverVersion);
                        }
                    } finally {
                        if (out != null) try { out.close(); } catch (IOException ignored) {}
                        if (in != null) try { in.close(); } catch (IOException ignored) {}
                        response.close();
                    }
                    // The outer finally still runs after this return.
                    return;
                } finally {
                    if (out != null) try { out.close(); } catch (IOException ignored) {}
                    if (in != null) try { in.close(); } catch (IOException ignored) {}
                    response.close();
                }
            }
        });
    }

    /**
     * Called from the progress dialog's cancel button. Cancelling makes the OkHttp callbacks see
     * isCanceled, so the candidate chain stops rather than moving on.
     */
    public void cancelDownload() {
        if (mDownloadCall != null && !mDownloadCall.isCanceled()) {
            mDownloadCall.cancel();
        }
        mDownloading = false;
        mIsBackgroundDownload = false;
        if (mCurrentPartFile != null && mCurrentPartFile.exists()) {
            mCurrentPartFile.delete();
            mCurrentPartFile = null;
        }
        dismissProgressDialog();
    }

    /**
     * Prefers the app's external Downloads directory, then the external files root, then the
     * external cache, and falls back to the internal cache when storage isn't mounted or every
     * lookup fails or throws.
     */
    private File getUpdateDirectory() throws IOException {
        File baseDir = null;
        try {
            // 优先使用 Downloads 目录
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                baseDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (baseDir == null) {
                    baseDir = mActivity.getExternalFilesDir(null);
                }
                if (baseDir == null) {
                    baseDir = mActivity.getExternalCacheDir();
                }
            }
        } catch (Throwable ignored) {}
        if (baseDir == null) baseDir = mActivity.getCacheDir();

        File updateDir = new File(baseDir, "updates");
        // If updates can't be created under the chosen base, cacheDir/updates is tried, and an
        // IOException is thrown only when that fails too.
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            updateDir = new File(mActivity.getCacheDir(), "updates");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                throw new IOException("无法创建更新目录");
            }
        }
        return updateDir;
    }

    private void makeFileReadable(File file) {
        if (file == null || !file.exists()) return;

        try {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        } catch (Throwable ignored) {}

        // 使用 chmod 确保安装器可以读取文件
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", "644", file.getAbsolutePath()});
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.setReadable(true, false);
                parentDir.setExecutable(true, false);
                Runtime.getRuntime().exec(new String[]{"chmod", "755", parentDir.getAbsolutePath()});
            }

            File cacheDir = mActivity.getCacheDir();
            if (cacheDir != null) {
                cacheDir.setExecutable(true, false);
                Runtime.getRuntime().exec(new String[]{"chmod", "771", cacheDir.getAbsolutePath()});
            }

            File parentCacheDir = cacheDir != null ? cacheDir.getParentFile() : null;
            if (parentCacheDir != null) {
                parentCacheDir.setExecutable(true, false);
                Runtime.getRuntime().exec(new String[]{"chmod", "751", parentCacheDir.getAbsolutePath()});
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Runs the cheapest checks first: the file test, the length comparison, the signature check,
     * and only then a full SHA-256 read when a hash is given. Any exception while hashing counts
     * as invalid.
     */
    private boolean isValidApk(File file, long size, String sha256) {
        if (!file.isFile()) return false;
        if (size > 0 && file.length() != size) return false;
        if (!isOwnSignedApk(file)) return false;
        if (sha256.isEmpty()) return true;
        try {
            return sha256.equalsIgnoreCase(calculateSha256(file));
        } catch (Exception e) {
            return false;
        }
    }

    /** 安装包须为本应用自身、且与已安装版本签名相同（清单与下载均走明文，哈希挡不住替换） */
    private boolean isOwnSignedApk(File file) {
        try {
            PackageManager pm = mActivity.getPackageManager();
            // GET_SIGNATURES fills the certificates of both the archive and the installed app.
            // They are compared as sets, so their order doesn't matter. A null archive parse, a
            // different package name, an empty certificate list or any exception gives false.
            PackageInfo apk = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            return apk != null && mActivity.getPackageName().equals(apk.packageName)
                    && apk.signatures != null && apk.signatures.length > 0 && own.signatures != null
                    && new java.util.HashSet<>(java.util.Arrays.asList(apk.signatures))
                            .equals(new java.util.HashSet<>(java.util.Arrays.asList(own.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks and returns lowercase hex, the same form
     * the download loop produces.
     */
    private String calculateSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            if (in != null) in.close();
        }
        return bytesToHex(digest.digest());
    }

    private void installApk(final File file) {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                boolean launched = false;

                try {
                    // ── 1. 确保文件权限正确 ──
                    makeFileReadable(file);

                    // ── 2. FileProvider + content:// URI + 完整 flags（适用于 Android 7.0+）──
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // getUriForFile throws if no provider with this authority covers the
                            // file's directory; the Throwable catch below then leaves launched
                            // false.
                            Uri contentUri = FileProvider.getUriForFile(
                                    mActivity,
                                    mActivity.getPackageName() + ".fileprovider",
                                    file
                            );
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

                            // 逐个向可处理的安装器授予读取权限
                            List<android.content.pm.ResolveInfo> riList =
                                    mActivity.getPackageManager().queryIntentActivities(intent, 0);
                            if (riList != null && !riList.isEmpty()) {
                                for (android.content.pm.ResolveInfo ri : riList) {
                                    if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
                                        // Each resolving package is granted read access directly,
                                        // in addition to the flag already on the intent.
                                        mActivity.grantUriPermission(ri.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                }
                                mActivity.startActivity(intent);
                                launched = true;
                            }
                        } catch (Throwable ignored) {}
                    }

                    // ── 3. file:// URI 兜底 ──
                    if (!launched) {
                        // 禁用 StrictMode 的 File URI 暴露检查（避免 Android 7.0+ 触发 FileUriExposedException）
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // Replaces the whole VM policy with an empty one, not only the
                                // file URI check.
                                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            } catch (Throwable ignored) {}
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

                        PackageManager pm = mActivity.getPackageManager();
                        List<android.content.pm.ResolveInfo> viewList =
                                pm.queryIntentActivities(intent, 0);

                        if (viewList != null && !viewList.isEmpty()) {
                            mActivity.startActivity(intent);
                        } else {
                            // ── 4. ACTION_INSTALL_PACKAGE 兜底 ──
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                            List<android.content.pm.ResolveInfo> pkgList =
                                    pm.queryIntentActivities(intent, 0);
                            if (pkgList != null && !pkgList.isEmpty()) {
                                mActivity.startActivity(intent);
                            } else {
                                // Last resort that starts without checking for a handler; an
                                // ActivityNotFoundException lands in the catch and its toast.
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                mActivity.startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The toast includes the saved path so the APK can still be installed by hand.
                    Toast.makeText(mActivity,
                            "唤起安装器失败: " + e.getMessage()
                            + "\n安装包已保存至: " + file.getAbsolutePath(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds the dialog in code with a text line and a horizontal bar from 0 to 100. It can't be
     * cancelled with the back key, so it closes only through "后台下载", "取消" or
     * dismissProgressDialog.
     */
    private void showProgressDialog() {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) return;

                LinearLayout container = new LinearLayout(mActivity);
                container.setOrientation(LinearLayout.VERTICAL);
                // Converts 20 dp to pixels; for example, a density of 1.5 gives 30 px.
                int pad = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
                container.setPadding(pad, pad, pad, 0);

                mProgressText = new TextView(mActivity);
                mProgressText.setText("正在下载更新...");

                mProgressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
                mProgressBar.setMax(100);
                mProgressBar.setProgress(0);

                container.addView(mProgressText);
                container.addView(mProgressBar);

                mProgressDialog = new AlertDialog.Builder(mActivity)
                        .setTitle("正在下载TV版更新")
                        .setView(container)
                        .setCancelable(false)
                        .setPositiveButton("后台下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 转入后台下载：仅关闭对话框，下载继续
                                mIsBackgroundDownload = true;
                                dismissProgressDialog();
                                Toast.makeText(mActivity, "已转入后台下载，完成后将提示安装", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelDownload();
                            }
                        })
                        .show();

                // 确保"后台下载"按钮可获得焦点（TV 遥控器需要焦点才能操作）
                Button pos = mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (pos != null) {
                    pos.setFocusable(true);
                    pos.setFocusableInTouchMode(true);
                    pos.requestFocus();
                }
            }
        });
    }

    /**
     * Builds UI directly, so it is only called from a dialog click or a posted runnable. "稍后安装"
     * just closes the dialog; the APK stays on disk and is reused by the next downloadAndInstall.
     */
    private void showInstallChoiceDialog(final File targetFile, final String version) {
        // 显示选择对话框：立即安装 或 稍后安装
        AlertDialog installDialog = new AlertDialog.Builder(mActivity)
                .setTitle("TV版更新下载完成")
                .setMessage("immovie TV版 v" + version + " 已准备就绪，是否立即安装？")
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(targetFile);
                    }
                })
                .setNegativeButton("稍后安装", null)
                .create();
        installDialog.show();
        // 确保按钮可获得焦点（TV 遥控器需要焦点才能操作）
        Button pos = installDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pos != null) {
            pos.setFocusable(true);
            pos.setFocusableInTouchMode(true);
            pos.requestFocus();
        }
    }

    /**
     * Each update is posted and does nothing once the dialog is gone. written * 100 is computed in
     * long, so large files can't overflow; for example, 5 MB of 20 MB gives 25 and "25% · 5.0 MB /
     * 20.0 MB".
     */
    private void publishProgress(final long written, final long total) {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null || mProgressText == null) return;
                int percent = total > 0 ? (int) (written * 100 / total) : 0;
                mProgressBar.setProgress(percent);
                String text = total > 0
                        ? String.format(Locale.getDefault(), "%d%% · %.1f MB / %.1f MB",
                                percent, written / 1048576.0, total / 1048576.0)
                        : String.format(Locale.getDefault(), "已下载 %.1f MB", written / 1048576.0);
                mProgressText.setText(text);
            }
        });
    }

    /**
     * Clearing the bar and text references makes progress updates that are still queued return
     * early instead of touching a dismissed dialog.
     */
    private void dismissProgressDialog() {
        ThreadHelper.postOnMain(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    try { mProgressDialog.dismiss(); } catch (Exception ignored) {}
                    mProgressDialog = null;
                    mProgressBar = null;
                    mProgressText = null;
                }
            }
        });
    }

    /**
     * %02x formats a negative byte as its unsigned value, so -1 gives ff; every byte yields two
     * lowercase hex characters, and a 32-byte SHA-256 digest gives 64.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
