/*
 * Keeps the app's shared UI state in one lazily created instance and passes sync callbacks on to
 * whichever screen is visible. Activities register through setVisibleActivity, which records the
 * activity and its layout id. Each DataListener callback first updates cached state such as the
 * children array, the selected index and the signed tooth ids. Only when an activity is set and
 * the matching layout is visible does it then post a call on the UI thread to MainActivity or
 * SetupActivity. startSync hands this instance and the settings from createSettings to
 * SyncManager, so sync results arrive here. The class also builds folder paths under the external
 * cache directory and saves, copies, decodes and deletes child photos there, keeping the copy
 * named after the child id that loadChildPhoto reads.
 */
package app.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import app.chart.helpers.AppLog;
import app.chart.helpers.ImageDownloader;
import app.fairy.db.ApiResult;
import app.fairy.db.DataListener;
import app.fairy.db.SyncManager;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.LFApplication;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Dentist;
import net.soltarel.littlefairy.core.data.Picture;
import net.soltarel.littlefairy.core.data.StoreSettings;
import net.soltarel.littlefairy.core.data.Tooth;
import net.soltarel.littlefairy.core.data.User;
import net.soltarel.littlefairy.ui.MainActivity;
import net.soltarel.littlefairy.ui.onboarding.OnboardingActivity;
import net.soltarel.littlefairy.ui.setup.SetupActivity;

import comics.ComicsMessage;
import settings.AccountSettings;

/**
 * Implements DataListener so SyncManager can call back into it; getInstance and containsTooth are
 * synchronized, while the other methods here take no lock.
 */
public class UIManager implements DataListener {

    // activity
    private Activity activity = null;
    /**
     * Layout id of the registered activity; callbacks compare it with activity_main or
     * activity_setup to decide whether to touch a screen.
     */
    private int visibleLayoutId = 0;

    // image cache
    private ImageDownloader cache = null;

    // fragment stack
    private FragmentStack fragmentStack = new FragmentStack();

    // children status
    private Child[] children = null;
    /**
     * Index into children of the selected child; onChildrenLoaded resets it to 0 and
     * onChildrenSynced keeps or resets it.
     */
    private int childIndex = 0;
    /**
     * Signed tooth ids from onIdsLoaded; null until the first load and again after resetChildren.
     */
    private int[] teethIds;

    // capture picture status
    private Uri cameraUri = null;
    private Uri pictureUri = null;
    private Bitmap photo = null;
    private String privatePath = null;
    /**
     * Full path of the last file saveBitmap wrote; saveCurrentChildPhoto copies from it.
     */
    private String picturePath = null;

    // tooth capture section
    private Tooth selectedTooth = null;

    // app share
    private ArrayList shareAppPackages = new ArrayList(10);

    // share menu section
    private java.util.Vector sharePackages = null;

    /**
     * Sent to the sync as cloudAvailable by createSettings.
     */
    private boolean autoSync = true;

    // app setup section
    private String deviceTag = "";
    /**
     * Last known connectivity, sent as internetAvailable by createSettings.
     */
    private boolean networkConnected = false;
    private String androidId = null;

    // pending sync section
    public long lastSyncTime = 0;
    public long lastSyncTimeOther = 0;
    public boolean hasPendingSync = false;
    public Child selectedChild = null;

    // android picture section
    public String lastFileName = null;

    /**
     * Middle part of every file name saveBitmap writes.
     */
    public int pictureCounter = 0;
    // current location
    private Location location = null;

    /**
     * Set from the user in onUserLoaded; isLocationAndSetup needs it together with setupDone.
     */
    private boolean locationAvailable = false;

    /**
     * Changed only through setSetupDone.
     */
    private boolean setupDone = false;

    /**
     * Deep links from the server, set by onUserLoaded and null until then; getShareDeepLink falls
     * back to a resource string.
     */
    private String shareDeepLink = null;
    private String invitationDeepLink = null;
    private String followerDeepLink = null;

    private String website = null;

    private boolean tester = false;

    /**
     * True until store settings from onUserLoaded say otherwise.
     */
    private boolean advertise = true;

    public boolean hasVoiceNotes = false;

    private boolean inProgress = false;

    /**
     * Side length in pixels of the square photos saveBitmap writes; onUserLoaded replaces it with
     * the server's value.
     */
    private int pictureSize = 192;

    /**
     * Number of store products from onUserLoaded; stays 0 when the server sends none.
     */
    private int productCount = 0;

    private String currentLogin = null;

    /**
     * Shared instance created by getInstance and dropped by reset.
     */
    private static UIManager instance;

    /**
     * The wrapper of the last descriptor fileDescriptorFor handed out. Held so that the collector
     * cannot close the descriptor while it is in use, and closed when the next one is opened.
     */
    private static ParcelFileDescriptor lastDescriptor;

    /**
     * Builds a drawable name from the tooth id and looks it up by name at run time, so the state
     * variants need no separate constants. showErupted wins over showLost when both are set: only
     * a tooth that has not erupted gets "_none". With both false, lost is checked first, so a
     * tooth that is both lost and not erupted gets "_lost". Example: id 13 with both flags false
     * and a lost tooth gives "lower_sx_canine_lost".
     */
    public static int toothDrawableId(Tooth tooth, boolean showErupted, boolean showLost) {

        String name = "";

        // Ids outside 1..20 leave name empty, so the lookup runs with just a suffix or an empty
        // name.
        switch ((int) tooth.id) {
            case 1:
                name = "upper_sx_central_incisor";
                break;
            case 2:
                name = "upper_sx_lateral_incisor";
                break;
            case 3:
                name = "upper_sx_canine";
                break;
            case 4:
                name = "upper_sx_1mol";
                break;
            case 5:
                name = "upper_sx_2mol";
                break;
            case 6:
                name = "upper_dx_central_incisor";
                break;
            case 7:
                name = "upper_dx_lateral_incisor";
                break;
            case 8:
                name = "upper_dx_canine";
                break;
            case 9:
                name = "upper_dx_1mol";
                break;
            case 10:
                name = "upper_dx_2mol";
                break;
            case 11:
                name = "lower_sx_central_incisor";
                break;
            case 12:
                name = "lower_sx_lateral_incisor";
                break;
            case 13:
                name = "lower_sx_canine";
                break;
            case 14:
                name = "lower_sx_1mol";
                break;
            case 15:
                name = "lower_sx_2mol";
                break;
            case 16:
                name = "lower_dx_central_incisor";
                break;
            case 17:
                name = "lower_dx_lateral_incisor";
                break;
            case 18:
                name = "lower_dx_canine";
                break;
            case 19:
                name = "lower_dx_1mol";
                break;
            case 20:
                name = "lower_dx_2mol";
                break;
        }

        if (showErupted) {
            if (!tooth.isErupted()) {
                name = name + "_none";
            }
        } else if (showLost) {
            if (tooth.isLost()) {
                name = name + "_lost";
            }
        } else {
            if (tooth.isLost()) {
                name = name + "_lost";
            }
            else if (!tooth.isErupted()) {
                name = name + "_none";
            }
        }

        // Resources come from the visible activity when there is one, otherwise from the
        // application context (see getContext).
        Context context = UIManager.getInstance().getContext();

        // getIdentifier returns 0 when no drawable has that name; -1 comes back only when the
        // lookup itself throws.
        try {
            return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }
    }

    /**
     * getInstance calls this and then sets the device id and connectivity; a manager built
     * directly has neither.
     */
    public UIManager() {
        cache = new ImageDownloader();

        // Four package names are listed; the constructor copies them into sharePackages, which
        // hasSharePackages and getSharePackages read.
        shareAppPackages.add("com.whatsapp");
        shareAppPackages.add("com.facebook.katana");
        shareAppPackages.add("com.twitter.android");
        shareAppPackages.add("com.google.android.gm");
        // the share menu lists its apps from sharePackages
        sharePackages = new java.util.Vector(shareAppPackages);
    }

    /**
     * Each folder path is the external cache directory plus a subfolder name from string
     * resources; nothing here creates the folder, though saveBitmap does so with mkdirs.
     */
    public String getTmpFolder() {
        return getExternalCacheDirFile().toString() +
                File.separator + LFApplication.getAppContext().getString(R.string.tmp_subfolder);
    }

    public String getCaptureFolder() {
        return getExternalCacheDirFile().toString() +
                File.separator + LFApplication.getAppContext().getString(R.string.capture_subfolder);
    }

    public String getPictureFolder() {
        return getExternalCacheDirFile().toString() +
                File.separator + LFApplication.getAppContext().getString(R.string.picture_subfolder);
    }

    public String getVoiceNoteFolder() {
        return getExternalCacheDirFile().toString() +
                File.separator + LFApplication.getAppContext().getString(R.string.voicenote_subfolder);
    }

    public void setCurrentLogin(String login) {
        currentLogin = login;
    }

    public String getCurrentLogin() {
        return currentLogin;
    }

    public int getCurrentChildIndex() {
        return childIndex;
    }

    /**
     * The index is stored without a range check, and the name is logged only when it falls inside
     * the array. getCurrentChild later indexes with it directly, so callers must keep it below the
     * array length.
     */
    public void setCurrentChildIndex(int index) {
        childIndex = index;

        AppLog.debug("UIManager", "setCurrentChildIndex " + childIndex);

        if (children != null && children.length > childIndex) {
            AppLog.debug("UIManager","switching to: " + children[childIndex].name);
        }
    }

    /**
     * Returns an empty string, not null, when no child is selected; saveBitmap refuses to write in
     * that case.
     */
    public String getCurrentUniqueId() {
        Child child = getCurrentChild();

        return child == null ? "" : child.uniqueID;
    }

    /**
     * Null when the list is absent or empty; otherwise the entry at childIndex, which must be in
     * range.
     */
    public Child getCurrentChild() {
        if(children == null) {
            return null;
        }

        return children.length == 0 ? null : children[childIndex];
    }

    /**
     * 0 means no child; isCurrentChild and the callbacks compare ids against this value.
     */
    public long getCurrentChildId() {
        Child child = getCurrentChild();

        return child == null ? 0 : child.id;
    }

    public boolean isCurrentChildMale() {
        return isMaleAt(childIndex);
    }

    public boolean isCurrentChildFemale() {
        return isFemaleAt(childIndex);
    }

    /**
     * Returns false instead of throwing when there is no list or the index is past its end.
     */
    public boolean isMaleAt(int index) {
        if (children == null) {
            return false;
        }

        // security exit
        if (children.length == 0) {
            return false;
        }

        // security exit
        if (index >= children.length) {
            return false;
        }

        return isMale(children[index].gender);
    }

    public boolean isFemaleAt(int index) {
        if (children == null) {
            return false;
        }

        // security exit
        if (children.length == 0) {
            return false;
        }

        // security exit
        if (index >= children.length) {
            return false;
        }

        return isFemale(children[index].gender);
    }

    /**
     * Compares against the enum's numeric value, so any other value counts as neither male nor
     * female.
     */
    public boolean isMale(int gender) {
        return gender == Child.GenderType.MALE.getValue();
    }

    public boolean isFemale(int gender) {
        return gender == Child.GenderType.FEMALE.getValue();
    }

    public boolean isMineAt(int index) {
        if (children == null) {
            return false;
        }

        if (children.length == 0) {
            return false;
        }

        if (index >= children.length) {
            return false;
        }

        return children[index].isMine();
    }

    /**
     * Counts only children whose isMine is true; gives 0 when no list has been loaded.
     */
    public int countMyChildren() {
        if (children == null) {
            return 0;
        }

        int count = 0;

        for (Child child : children) {
            if (child.isMine()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Lets callers drop results meant for a child other than the selected one; both mismatch cases
     * are logged.
     */
    public boolean isCurrentChild(long childId) {
        Child child = UIManager.getInstance().getCurrentChild();
        if (child == null) {
            AppLog.debug("UIManager", "no child currently selected");
            return false;
        }

        if (child.id != childId) {
            AppLog.debug("UIManager", "current child differ from origin (current = " + child.id + ") (origin = " + childId + ")");
            return false;
        }

        return true;
    }

    /**
     * Falls back to the girl or boy string only for a null or empty name; a given name comes back
     * unchanged. It reads resources from the activity field, so an activity must be registered.
     */
    public String defaultChildName(String name, int gender) {
        Resources resources = activity.getResources();

        if (name == null || name.equals("")) {
            name = resources.getString(isFemale(gender) ? R.string.girl : R.string.boy);
        }

        return name;
    }

    /**
     * Capitalizes the first letter and lower-cases the rest, for example "mARIA" becomes "Maria".
     * With no name, defaultName picks the daughter or son string, formatted the same way, or else
     * leaves the result empty.
     */
    private String formatChildName(String name, int gender, boolean defaultName) {
        Resources resources = activity.getResources();

        if (name == null || name.equals("")) {
            name = defaultName ? resources.getString(isFemale(gender) ? R.string.daughter : R.string.son) : "";
        }

        if (!name.equals("")) {
            name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
        }

        return name;
    }

    public String getCurrentChildName() {
        Child child = getCurrentChild();

        return getChildName(child, true);
    }

    /**
     * A null child is treated as an unnamed male, so with defaultName true the son string comes
     * back.
     */
    public String getChildName(Child child, boolean defaultName) {
        return formatChildName(child != null ? child.name : null, child != null ? child.gender : Child.GenderType.MALE.getValue(), defaultName);
    }

    /**
     * Passes defaultName false, so an unnamed child gives an empty string; onTotalMoneyLoaded
     * relies on this to leave the name out of its message.
     */
    public String getCurrentChildNameShort() {
        return getChildName(getCurrentChild(), false);
    }

    public int getCurrentGender() {
        Child child = getCurrentChild();

        return child == null ? 0 : child.gender;
    }

    /**
     * Unlike getCurrentChildName, this keeps the name's case and falls back to the girl or boy
     * strings.
     */
    public String getCurrentDisplayName() {
        Child child = getCurrentChild();

        return defaultChildName(child != null ? child.name : null, child != null ? child.gender : Child.GenderType.MALE.getValue());
    }

    /**
     * Replaces the entry in place; children must be non-null and childIndex in range.
     */
    public void setCurrentChild(Child child) {
        children[childIndex] = child;
    }

    /**
     * Gives one formatted name per child in array order, using the son or daughter default for
     * unnamed ones; the list is empty when no children are loaded.
     */
    public List getChildNames() {
        List list = new ArrayList();

        if (children != null) {
            for (Child child : children) {
                list.add(formatChildName(child.name, child.gender, true));
            }
        }

        return list;
    }

    /**
     * Ids below zero are counted here and ids above zero in countPositiveTeeth, while zero counts
     * in neither. Example: {3, -4, 7} gives 1 negative and 2 positive.
     */
    public int countNegativeTeeth() {
        int negatives = 0;

        for (int teethId : teethIds) {
            if (teethId < 0) {
                negatives++;
            }
        }

        return negatives;
    }

    public int countPositiveTeeth() {
        int positives = 0;

        for (int teethId : teethIds) {
            if (teethId > 0) {
                positives++;
            }
        }

        return positives;
    }

    public int countChildren() {
        return children == null ? 0 : children.length;
    }

    /**
     * Linear search that stops at the first match; returns false before any onIdsLoaded or after
     * resetChildren.
     */
    public synchronized boolean containsTooth(int toothId) {
        if (teethIds == null) {
            return false;
        }

        boolean found = false;
        int count = 0;

        while (!found && count < teethIds.length) {
            if (teethIds[count] == toothId) {
                found = true;
            }

            count++;
        }

        return found;
    }

    /**
     * Returns the picture folder as a File without creating it on disk.
     */
    public File getAlbumFile() {
        String albumPath = getPictureFolder();

        return albumPath != null ? new File(albumPath) : null;
    }

    public File getVoiceNoteFile() {
        return new File(getVoiceNoteFolder());
    }

    /**
     * Returns false when no activity is registered, because the check needs that activity's
     * package manager.
     */
    public boolean hasPhoneFeature() {
        if(activity == null) {
            return false;
        }

        PackageManager manager = activity.getPackageManager();

        if (!manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            AppLog.warn("UIManager","phone calls not available");

            return false;
        }

        return true;
    }

    /**
     * Points the image cache's disk storage at the picture folder, where pictures and the
     * "<childId>.jpg" photo copies are kept.
     */
    public void setDiskCacheFolder(String mediaRoot) {
        cache.setDiskCachePath(getPictureFolder());
    }

    public ImageDownloader getCache() {
        return cache;
    }

    /**
     * Unlike toothDrawableId, this picks a fixed drawable with no lost or erupted variant, and
     * returns 0 for ids outside 1..20.
     */
    public static int toothImageResId(long toothId) {
        int id = 0;

        switch ((int) toothId) {
            case 1:
                id = R.drawable.upper_sx_central_incisor;
                break;
            case 2:
                id = R.drawable.upper_sx_lateral_incisor;
                break;
            case 3:
                id = R.drawable.upper_sx_canine;
                break;
            case 4:
                id = R.drawable.upper_sx_1mol;
                break;
            case 5:
                id = R.drawable.upper_sx_2mol;
                break;
            case 6:
                id = R.drawable.upper_dx_central_incisor;
                break;
            case 7:
                id = R.drawable.upper_dx_lateral_incisor;
                break;
            case 8:
                id = R.drawable.upper_dx_canine;
                break;
            case 9:
                id = R.drawable.upper_dx_1mol;
                break;
            case 10:
                id = R.drawable.upper_dx_2mol;
                break;
            case 11:
                id = R.drawable.lower_sx_central_incisor;
                break;
            case 12:
                id = R.drawable.lower_sx_lateral_incisor;
                break;
            case 13:
                id = R.drawable.lower_sx_canine;
                break;
            case 14:
                id = R.drawable.lower_sx_1mol;
                break;
            case 15:
                id = R.drawable.lower_sx_2mol;
                break;
            case 16:
                id = R.drawable.lower_dx_central_incisor;
                break;
            case 17:
                id = R.drawable.lower_dx_lateral_incisor;
                break;
            case 18:
                id = R.drawable.lower_dx_canine;
                break;
            case 19:
                id = R.drawable.lower_dx_1mol;
                break;
            case 20:
                id = R.drawable.lower_dx_2mol;
                break;
        }

        return id;
    }

    /**
     * Returns null for a null or empty folder or name, a missing file, or a read error;
     * BitmapFactory also gives null when the bytes are not a decodable image.
     */
    private Bitmap decodeBitmapFile(String folder, String fileName) {
        if (fileName == null) {
            return null;
        } else if (fileName.equals("")) {
            return null;
        }

        if (folder == null) {
            return null;
        } else if (folder.equals("")) {
            return null;
        }

        File file = new File(folder, fileName);

        if (!file.exists()) {
            return null;
        }

        Bitmap image = null;

        // try-with-resources closes the stream even when decoding fails.
        try (FileInputStream in = new FileInputStream(file)) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Returns quietly for a null or empty folder or name and for a file that does not exist.
     */
    private void deleteFile(String folder, String fileName) {
        String albumPath = folder;

        if (fileName == null) {
            return;
        } else if (fileName.equals("")) {
            return;
        }

        if (albumPath == null) {
            return;
        } else if (albumPath.equals("")) {
            return;
        }

        File file = new File(albumPath, fileName);

        if (!file.exists()) {
            return;
        }

        file.delete();
    }

    /**
     * Both delete helpers resolve names against the picture folder; onPictureDeleted uses one for
     * the picture file and the other for the child's "<childId>.jpg" copy.
     */
    private void deleteAlbumFile(String fileName) {
        deleteFile(getPictureFolder(), fileName);
    }

    private void deletePictureFile(String fileName) {
        deleteFile(getPictureFolder(), fileName);
    }

    public boolean hasSharePackages() {
        return sharePackages != null && sharePackages.size() > 0;
    }

    /**
     * The next getInstance builds a fresh manager, so cached children, tooth ids, messages and the
     * registered activity are all gone.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Uses the application context rather than the activity, so paths can be built before any
     * screen registers.
     */
    private File getExternalCacheDirFile() {
        return LFApplication.getAppContext().getExternalCacheDir();
    }

    /**
     * Synchronized so two threads cannot create two instances; a new instance gets the device id
     * and the current network state before it is returned.
     */
    public static synchronized UIManager getInstance() {
        if (instance == null) {
            AppLog.debug("UIManager", "creating UIManager");

            instance = new UIManager();

            instance.setAndroidId(LFApplication.getAndroidId());
            instance.setConnected(UIManager.isNetworkAvailable(LFApplication.getAppContext()));
        }

        return instance;
    }

    /**
     * Returns the activity last passed to setVisibleActivity, or null if none has been passed yet.
     */
    public static Activity currentActivity() {
       return getInstance().activity;
    }

    public boolean hasPendingOp() {
        if (!hasSharePackages()) {
            return false;
        }

        Iterator iterator = sharePackages.iterator();

        // any element leads to a NullPointerException
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }

        return false;
    }

    public ComponentName getComponentName(String packageName) {
        if (!hasSharePackages()) {
            return null;
        }

        Iterator iterator = sharePackages.iterator();

        // any element leads to a NullPointerException
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }

        return null;
    }

    /**
     * A plain flag for screens to share; setting it starts or stops nothing here.
     */
    public void setInProgress(boolean progress) {
        this.inProgress = progress;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is available but not writable, so it returns
     * false like any other state.
     */
    public static boolean isExternalStorageWritable() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Turns the file into a content Uri through the FileProvider authority from resources and
     * opens it in "w" mode. The new wrapper is kept in lastDescriptor and the previous one is
     * closed, so a returned descriptor stays open only until the next call. Errors are printed and
     * null is returned.
     */
    public static FileDescriptor fileDescriptorFor(File filePath) {
        Uri photoURI = null;
        FileDescriptor fileDescriptor = null;
        ContentResolver cr;

        Context context = LFApplication.getAppContext();
        cr = context.getContentResolver();

        try {
          photoURI = FileProvider.getUriForFile(context, context.getString(R.string.fileprovider_authoriry), filePath);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }

        try {
          // The new descriptor is opened before the old one is closed, so a failed open leaves the
          // earlier descriptor neither closed nor replaced.
          ParcelFileDescriptor previous = lastDescriptor;
          lastDescriptor = cr.openFileDescriptor(photoURI, "w");
          fileDescriptor = lastDescriptor.getFileDescriptor();
          if (previous != null) {
            previous.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        return fileDescriptor;
    }

    // Copies the content of source into dest.
    private void copyFile(File source, File dest) {
        // Both streams close on exit and dest is created or overwritten; failures are only
        // printed, so a failed copy can leave dest partly written or unchanged.
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(dest)) {

            AppLog.debug("UIManager", "copying " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " ...");

            byte[] buffer = new byte[1024];

            int length;

            // read returns -1 at the end of the stream, which ends the loop, and each write covers
            // only the bytes actually read.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName is only checked for being non-empty, because the file written is named from the
     * current child's uniqueID and pictureCounter. On success lastFileName holds that name and
     * picturePath its full path.
     */
    public boolean saveBitmap(Bitmap bitmap, String fileName, String targetPath) {
        if (fileName == null || fileName.equals("")) {
            return false;
        }

        File file = new File(targetPath);

        // Creates any missing folders so the first save into a new folder works.
        if (!file.exists()) {
            file.mkdirs();
        }

        // Without a selected child there is no name prefix, so nothing is written.
        String uniqueId = getCurrentUniqueId();

        if (uniqueId.isEmpty()) {
            AppLog.warn("UIManager", "no uniqueID available");

            return false;
        }

        // Example: uniqueID "k2" with pictureCounter 3 gives "k2_3_0.jpg"; if that file exists,
        // "k2_3_1.jpg" is tried, and so on.
        String fileBaseName = uniqueId + "_" + pictureCounter;

        int i = 0;

        lastFileName = "";

        // trova la prima versione libera del file
        do {
            lastFileName = fileBaseName + "_" + (i++) + ".jpg";

        } while (new File(targetPath, lastFileName).exists());

        int size = UIManager.getInstance().getPictureSize();

        // Scales to a square with pictureSize pixels per side (192 until onUserLoaded replaces it)
        // without filtering, so a non-square source is stretched.
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);

        file = new File(targetPath, lastFileName);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting; any exception returns false and leaves
            // picturePath as it was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

            picturePath = file.getPath();
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * The link from the server, set in onUserLoaded, takes priority; before it arrives the
     * resource default is used.
     */
    public String getShareDeepLink() {
        String deepLink = shareDeepLink;

        if (deepLink == null) {
            Resources resources = getContext().getResources();

            if (resources == null) {
                return "";
            }

            deepLink = resources.getString(R.string.appshare_deeplink);
        }

        return deepLink;
    }

    /**
     * Sent to the sync as the user email by createSettings.
     */
    public void setDeviceTag(String deviceTag) {
        this.deviceTag = deviceTag;
    }

    /**
     * Set once in getInstance and again by refreshConnection; createSettings reads it.
     */
    public void setConnected(boolean connected) {
        networkConnected = connected;
    }

    public void setCameraUri(Uri uri) {
        cameraUri = uri;
    }

    public void setPictureUri(Uri uri) {
        pictureUri = uri;
    }

    public void setSelectedTooth(Tooth tooth) {
        selectedTooth = tooth;
    }

    public Tooth getSelectedTooth() {
        return selectedTooth;
    }

    /**
     * Rechecks only while marked offline; once true, the flag stays true until setConnected(false)
     * is called.
     */
    public void refreshConnection() {
        if (!networkConnected) {
            setConnected(UIManager.isNetworkAvailable(LFApplication.getAppContext()));
        }
    }

    ////////////////////////////////////////////////
    // Getter & Setters
    ////////////////////////////////////////////////

    public void setPrivatePath(String path) {
        AppLog.info("UIManager", "PRIVATE PATH = " + path);

        privatePath = path;
    }

    /**
     * The stack is built with the manager and never replaced here, so all callers share one
     * instance.
     */
    public FragmentStack getFragmentStack() {
        return fragmentStack;
    }

    /**
     * Set from LFApplication in getInstance and sent as the unique id by createSettings.
     */
    public void setAndroidId(String id) {
        AppLog.debug("UIManager", "setAndroidID = " + id);

        androidId = id;
    }

    /**
     * The settings the sync starts with.
     */
    public ApiResult createSettings() {
        // Builds a new object on each call, so later field changes reach the sync only through
        // another call, as startSync makes.
        ApiResult settings = new ApiResult();

        settings.uniqueId = androidId;
        settings.internetAvailable = networkConnected;
        settings.cloudAvailable = autoSync;
        settings.userEmail = deviceTag;
        settings.version = "5.5.0";

        return settings;
    }

    /**
     * Starts the sync with this manager as its listener and the settings above, and greets the
     * server (hola).
     */
    public void startSync(Context context) {
        SyncManager syncManager = SyncManager.getInstance();
        // Passes the application context rather than the activity, so the sync does not keep a
        // screen alive.
        syncManager.init(context.getApplicationContext(), this, createSettings());
        syncManager.hola();
    }

    public Vector getSharePackages() {
        return sharePackages;
    }

    public Bitmap getCurrentChildPhoto() {
        return loadChildPhoto(childIndex);
    }

    /**
     * Reads "<childId>.jpg" from the picture folder, so child id 42 gives "42.jpg". Returns null
     * when the index is past the list or the file is missing or unreadable. The parameter shadows
     * the childIndex field.
     */
    public Bitmap loadChildPhoto(int childIndex) {
        if (children == null) {
            return null;
        }

        if (childIndex >= children.length) {
            return null;
        }

        return children.length == 0 ? null : getPictureBitmap(children[childIndex].id + ".jpg");
    }

    /**
     * Fails when no children are loaded, when the current child's uniqueID is empty, or when the
     * write fails.
     */
    public boolean saveCurrentChildPhoto(Bitmap photo) {
        if (children == null) {
            return false;
        }

        if (children.length == 0) {
            return false;
        }

        // saveBitmap writes "<uniqueID>_<counter>_<n>.jpg"; the copy is the name loadChildPhoto reads.
        if (!saveBitmap(photo, children[childIndex].id + ".jpg", getPictureFolder())) {
            return false;
        }

        // picturePath was just set by the successful saveBitmap, so the copy uses this save's file
        // and not an older one.
        copyFile(new File(picturePath), new File(getPictureFolder(), children[childIndex].id + ".jpg"));

        return true;
    }

    public Bitmap getPictureBitmap(String fileName) {
        return decodeBitmapFile(getPictureFolder(), fileName);
    }

    public String getPicturePath() {
        return picturePath;
    }

    public Uri getCameraUri() {
        return cameraUri;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }

    /**
     * Returns the first message with that id, or null; the cast assumes messages holds only
     * ComicsMessage values, which addMessage ensures.
     */
    public ComicsMessage findMessageById(int id) {
        for (ComicsMessage el : (java.util.Vector<ComicsMessage>) messages) {
            if (el.getId() == id) {
                return el;
            }
        }

        return null;
    }

    /**
     * firstElement throws on an empty Vector, and that case is turned into null.
     */
    public ComicsMessage firstMessage() {
       try {
           return (ComicsMessage) messages.firstElement();
       } catch(NoSuchElementException e) {
            return null;
       }
    }

    public void setCurrentLocation(Location location) {
        this.location = location;
    }

    /**
     * Both coordinates are 0 when no location has been set.
     */
    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public Location getLocation() {
        return location;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void setSetupDone(boolean setupDone) {
        this.setupDone = setupDone;
    }

    /**
     * True only after onUserLoaded has reported a location and setSetupDone(true) has been called.
     */
    public boolean isLocationAndSetup() {
        return (locationAvailable && isSetupDone());
    }

    public String getFollowerDeepLink() {
        return followerDeepLink;
    }

    public boolean isTester() {
        return tester;
    }

    public boolean isAdvertise() {
        return advertise;
    }

    public boolean hasVoiceNotes() {
        return hasVoiceNotes;
    }

    public int getPictureSize() {
        return pictureSize;
    }

    /**
     * 20 is the number of tooth ids that toothDrawableId maps, so this means every tooth has a
     * positive id.
     */
    public boolean hasFullTeeth() {
        return countPositiveTeeth() == 20;
    }

    public boolean isTopFragment(String title) {
        if (fragmentStack == null) {
            return false;
        }

        // The stack is created with the manager and is never null here.
        return fragmentStack.currentTitle().equals(title);
    }

    ////////////////////////////////////////////////
    // GUI notifications
    ////////////////////////////////////////////////

    private void notifySetupDone() {
        // Reached through onRetry on the UI thread; other screens ignore it.
        if(activity instanceof SetupActivity) {
            ((SetupActivity) activity).goBackStep();
        }
    }

    /**
     * Setup steps are driven by callbacks: onChildrenSyncStep 1, onTeethSyncStep 2, onFollowersSyncStep 3, onEventsSyncStep 4, onPicturesSyncStep
     * 5. A step is shown only while the setup layout is visible, and missed steps are not
     * replayed.
     */
    private void notifySyncStep(final int step) {
        // Dropped when no activity is registered or another layout is visible.
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_setup) {
            return;
        }

        // The runnable reads the activity field when it runs, and setVisibleActivity may have
        // replaced it by then, so the type is checked again inside.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity instanceof SetupActivity) {
                    ((SetupActivity) activity).goToStep(step);
                }
            }
        });
    }

    /**
     * These helpers cast without checking; their callers first check that activity_main is the
     * visible layout.
     */
    private void notifyMainRefresh() {
        ((MainActivity) activity).refreshPictures();
    }

    private void notifyPicturesChanged(final Picture[] pictures) {
        ((MainActivity) activity).onPicturesList(pictures);
    }

    /**
     * Reuses the upload callback with the child id, tooth id and picture type so the main screen
     * redraws that picture.
     */
    private void notifyPictureSaved(Child child, Picture picture) {
        ((MainActivity) activity).onPictureUploaded(child.id, picture._toothID, picture.type);
    }

    ////////////////////////////////////////////////
    // DataListener
    ////////////////////////////////////////////////

    @Override
    public void onResult(final int code, final String errorMessage) {
        // Without a registered activity the error is dropped, not even logged.
        if(activity == null) {
            return;
        }

        // Every code is logged as an error before dispatch, including codes that no screen
        // handles.
        AppLog.error("UIManager", "(err = " + code + ") (errMsg = " + errorMessage + ")");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes 1, 2 and 12 go to the setup screen and a fixed list of codes goes to the
                // main screen's error handler, each only if that screen is the current activity.
                // Code 13 is only logged and other codes are ignored. Example: code 5 while the
                // setup screen is showing does nothing.
                switch(code) {
                    case 1:
                    case 2:
                    case 12:
                        if(activity instanceof SetupActivity) {
                            ((SetupActivity) activity).onStepChanged(code);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 10:
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        if(activity instanceof MainActivity) {
                            ((MainActivity) activity).handleCoreError(code);
                        }
                        break;
                    case 13:
                        AppLog.warn("UIManager", "ERR_ON_GETTEETH");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Copies the user's name, email and server settings into preferences and fields, then requests
     * a push token; all of it is skipped when no activity is registered.
     */
    @Override
    public void onUserLoaded(User user) {
        if(activity == null) {
            return;
        }

        AppLog.info("UIManager", "vkStepHola");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = settings.edit();

        String firstname = user.firstname;

        // A null or empty first name keeps the stored one.
        if(firstname != null && !firstname.isEmpty()) {
            editor.putString("Firstname", user.firstname);
        }

        // Falls back to the stored Login when the server sends no email. The value is written only
        // when it equals the session login from AccountSettings, so an email that differs from the
        // session login never replaces it here.
        String email = user.isEmailEmpty() ? settings.getString("Login", "") : user.email;
        String sessionEmail = AccountSettings.getInstance().getLogin();

        if (!email.isEmpty() && email.equals(sessionEmail)) {
            editor.putString("Login", email);
        }

        // commit writes synchronously before the server settings below are copied into fields.
        editor.commit();

        locationAvailable = user.isLocationAvailable();

        shareDeepLink = user.settings.shareDeepLink;
        invitationDeepLink = user.settings.invitationDeepLink;
        followerDeepLink = user.settings.followerDeepLink;
        website = user.settings.website;
        tester = user.settings.tester;

        StoreSettings storeSettings = user.storeSettings;

        // Without store settings, advertise and productCount keep their previous values.
        if(storeSettings != null) {
            advertise = storeSettings.advertise;
            productCount = storeSettings.products != null ? storeSettings.products.length : 0;
        }

        hasVoiceNotes = (user.voiceNotesSettings != null);

        // Replaces the pictureSize that saveBitmap uses for later photos.
        pictureSize = user.getPictureSize();

        // Get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // The token arrives asynchronously; on failure it is logged and nothing is
                        // sent, and on success it goes to SyncManager.
                        if (!task.isSuccessful()) {
                            AppLog.warnWithThrowable("UIManager", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        AppLog.debug("UIManager", "Token received");

                        SyncManager.getInstance().sendPushToken(token);
                    }
                });
    }

    @Override
    public void onStartGui() {
        if(activity == null) {
            return;
        }

        // Setup advances only while its layout is visible; a call while another screen is shown is
        // dropped.
        if(visibleLayoutId != R.layout.activity_setup) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity instanceof SetupActivity) {
                    ((SetupActivity) activity).proceedToNextStep();
                }
            }
        });
    }

    /**
     * A loaded list replaces the cache outright, unlike onChildrenSynced, which tries to keep the
     * selection.
     */
    @Override
    public void onChildrenLoaded(Child[] children) {
        AppLog.info("UIManager", "vkChildren");

        // State is updated before the screen checks, so it is current even when no main screen is
        // visible.
        this.children = children;

        // Loading children always selects the first one and clears teeth ids and comic messages.
        setCurrentChildIndex(0);
        resetChildren(true);

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        // A null or empty list restarts onboarding for adding a child only; CLEAR_TOP clears any
        // activities above it in the task, and the current screen is finished.
        if(this.children == null || this.children.length == 0) {
            AccountSettings.getInstance().setOnboardingDone(false);

            Intent intent = new Intent(activity, OnboardingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Onboarding_child_only", true);

            activity.startActivity(intent);
            activity.finish();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).refreshChildren();
            }
        });
    }

    /**
     * Keeps the selected child where it can and tells the main screen whether that selection
     * changed.
     */
    @Override
    public void onChildrenSynced(Child[] children) {
        AppLog.info("UIManager", "vkChildrenInit (current = " + childIndex + ")");

        // An empty list clears the cache, and the main screen is told to redraw with updating set
        // to true.
        if (children.length == 0) {
            AppLog.info("UIManager", "vkChildrenInit no children");

            this.children = null;

            if(activity == null) {
                return;
            }

            if(visibleLayoutId != R.layout.activity_main) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) activity).onChildrenInit(true);
                }
            });

            return;
        }

        // Defaults used when there is no previous list; they are compared against the new
        // selection to decide changed below.
        int oldChildGender = 0;
        long oldChildId = 0;
        int oldShowErupted = 1;
        boolean changed = false;

        AppLog.info("UIManager", "vkChildrenInit (n. children = " + children.length + ")");

        // noOld covers both a null and an empty previous list.
        boolean noOld = this.children == null || this.children.length == 0;

        if(!noOld) {
            oldChildGender = this.children[childIndex].gender;
            oldChildId = this.children[childIndex].id;
            oldShowErupted = this.children[childIndex].showErupted;
        }

        // Index choice: no previous list gives 0 and the same length keeps the index. A longer
        // list keeps it only if the child at that index still has the old id. A shorter list gives
        // 0, which also keeps the index inside the new array.
        if(noOld) {
            setCurrentChildIndex(0);
        } else if(children.length != this.children.length) {
            if(children.length > this.children.length) {
                if(children[childIndex].id == oldChildId) {
                    setCurrentChildIndex(childIndex);
                } else {
                    setCurrentChildIndex(0);
                }
            } else {
                setCurrentChildIndex(0);
            }
        }

        // changed records whether the selected child's gender, id or showErupted differ. Example:
        // old list [id 7], new list [id 7, id 9] and index 0 keep index 0, and if gender and
        // showErupted match, false is passed on.
        if(this.children != null) {
            if (oldChildGender != children[childIndex].gender) {
                changed = true;
            }

            if (oldChildId != children[childIndex].id) {
                changed = true;
            }

            if (oldShowErupted != children[childIndex].showErupted) {
                changed = true;
            }
        } else {
            // No previous array at all always counts as a change, while an empty previous array is
            // compared with the defaults above.
            changed = true;
        }

        // The old array is replaced only after the comparison, which reads it.
        this.children = children;

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        final boolean updating = changed;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).onChildrenInit(updating);
            }
        });
    }

    @Override
    public void onChildDetailLoaded(Child child, int profile, Tooth[] teethInfo, Tooth[] guidedUpper, Tooth[] guidedLower, Tooth[] contagionUpper, Tooth[] contagionLower, Tooth[] eruptionInfo) {
        AppLog.info("UIManager", "vkChildTeethTips");

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).showTeethTips(child, profile, teethInfo, guidedUpper, guidedLower, contagionUpper, contagionLower, eruptionInfo);
            }
        });
    }

    @Override
    public void onChildSaved(Child child) {
        if(children == null) {
            return;
        }

        // Matches by uniqueID and copies only name, birth date and gender into the cached entry;
        // its other fields keep their values.
        for(Child el : children) {
            if(el.uniqueID.equals(child.uniqueID)) {
                AppLog.debug("UIManager", "updating " + child.uniqueID);

                el.name = child.name;
                el.birthDate = child.birthDate;
                el.gender = child.gender;

                if (activity == null) {
                    return;
                }

                if(visibleLayoutId != R.layout.activity_main) {
                    return;
                }

                // Each matching entry triggers its own onChildSelected call.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) activity).onChildSelected(child);
                    }
                });
            }
        }
    }

    @Override
    public void onFollowersChanged() {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).refreshFollowers();
            }
        });
    }

    @Override
    public void onTeethLoaded(Tooth[] teeth, int fromToothId, int toToothId) {
    }

    @Override
    public void onLostTeethLoaded(Tooth[] teeth, int offset, int count) {
    }

    @Override
    public void onEruptedTeethLoaded(Tooth[] teeth, int offset, int count) {
    }

    /**
     * The server closed the account and the device's data is wiped: the user is signed out and
     * goes back to onboarding.
     */
    @Override
    public void onUnsubscribed() {
        // The account is cleared even when no screen is shown; only the move to onboarding depends
        // on the main layout.
        AccountSettings.getInstance().setUserEmail("");
        AccountSettings.getInstance().setAutoSignIn(false);
        AccountSettings.getInstance().setUserFirstname("");
        if (activity == null || visibleLayoutId != R.layout.activity_main) {
            return;
        }
        // Captured so the runnable uses the activity seen now, even if setVisibleActivity replaces
        // the field before the runnable runs.
        final Activity current = activity;
        current.runOnUiThread(() -> {
            current.startActivity(new Intent(current, OnboardingActivity.class));
            current.finish();
        });
    }

    @Override
    public void onToothLoadedSingle(final Tooth tooth) {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).openToothDetail(tooth);
            }
        });
    }

    @Override
    public void onToothSynced(Tooth[] teeth, int fromToothId, int toToothId) {
    }

    @Override
    public void onDentistsLoaded(final Dentist[] dentists, final int from, final int to, final int total) {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).onDentistsList(dentists, from, to, total);
            }
        });
    }

    @Override
    public void onUsersLoaded(final User[] users, final int from, final int to) {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).onFollowersList(users, from, to);
            }
        });
    }

    @Override
    public void onUserUpdated(final User user) {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        // A null user still reaches showFollowerDetail; only the preference update is skipped.
        if (user != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            SharedPreferences.Editor editor = settings.edit();

            editor.putString("Login", user.email);
            editor.putString("Firstname", user.firstname);

            editor.commit();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).showFollowerDetail(user);
            }
        });
    }

    @Override
    public void onIdsLoaded(int[] teethIds) {
        ArrayList negatives = new ArrayList();
        ArrayList positives = new ArrayList();

        int newToothId = 0;

        for(int el : teethIds) {
            if(el < 0) {
                negatives.add(el);
            } else {
                positives.add(el);
            }
        }

        // A new tooth is detected only when the list grew, as the first id in the new list that is
        // missing from the old one. Example: old {1, 2, -3} and new {1, 2, -3, 5} give 5. On the
        // first load, or when the list did not grow, the value stays 0.
        if(this.teethIds != null && teethIds.length > this.teethIds.length) {
            ArrayList oldList = new ArrayList(this.teethIds.length); // old list
            for (int el : this.teethIds) {
                oldList.add(el);
            }

            ArrayList newList = new ArrayList(teethIds.length); // new list
            for (int el : teethIds) {
                newList.add(el);
            }

            // removeAll drops every id present in the old list, comparing boxed Integers by value.
            newList.removeAll(oldList);

            if(newList.size() > 0) {
                newToothId = (int) newList.get(0);
            }
        }

        // Stored before the screen checks, so containsTooth and the counts see it even when
        // nothing is shown.
        this.teethIds = teethIds;

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        final int newId = newToothId;

        AppLog.info("UIManager", "vkTeethIDs (new tooth = " + newId + ")");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ids of this load, not the field: a children load can clear the field before this runs.
                ((MainActivity) activity).onTeethIds(teethIds, newId);
            }
        });
    }

    @Override
    public void onEventsSynced() {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).refreshTimeline();
            }
        });
    }

    @Override
    public void onProfilePictureChanged(Picture picture) {
        // Only the selected child's profile picture is copied; pictures for other children are
        // ignored.
        Child currentChild = getCurrentChild();

        if(currentChild == null || currentChild.id != picture._childID) {
            return;
        }

        // The copy named "<childId>.jpg" is the file loadChildPhoto reads, and it is written even
        // when no main screen is visible.
        copyFile(new File(getPictureFolder(), picture.name), new File(getPictureFolder(), picture._childID + ".jpg"));

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        final Child child = currentChild;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyPictureSaved(child, picture);
            }
        });
    }

    @Override
    public void onPictureAdded() {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyMainRefresh();
            }
        });
    }

    @Override
    public void onTotalMoneyLoaded(final String data) {
        // The dialog shows on whatever screen is registered; this callback makes no layout check.
        if(activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources resources = activity.getResources();

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                String avail = "";

                alert.setTitle(resources.getString(R.string.app_name));
                // The short name is empty for an unnamed child, which leaves the "for <name>" part
                // out of the message.
                String child = getCurrentChildNameShort();

                if(!child.equals("")) {
                    avail = " " + resources.getString(R.string.wfor) + " " + child;
                }

                // Format arguments in order: the optional "for <name>" part, the amount ("0" when
                // the server sent an empty string) and the currency string.
                alert.setMessage(String.format(resources.getString(R.string.alert_total_money),
                        avail,
                        data.equals("") ? "0" : data,
                        resources.getString(R.string.currency)));

                // The listener does nothing itself; an AlertDialog closes on its own when the
                // button is pressed.
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();
            }
        });
    }

    @Override
    public void onPicturesSyncStep() {
        AppLog.info("UIManager", "vkStepPicturesSync");

        notifySyncStep(5);
    }

    @Override
    public void onRetry() {
        if (activity == null) {
            return;
        }

        if (visibleLayoutId != R.layout.activity_setup) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On retry, the setup screen goes back one step.
                notifySetupDone();
            }
        });
    }

    @Override
    public void onFollowersSyncStep() {
        AppLog.info("UIManager", "vkStepFollowersSync");

        notifySyncStep(3);
    }

    @Override
    public void onChildrenSyncStep() {
        AppLog.info("UIManager", "vkStepChildrenSync");

        notifySyncStep(1);
    }

    @Override
    public void onPictureDeleted(Picture picture) {
        // Deletes the picture file and, for a main picture, the child's "<childId>.jpg" copy, even
        // when another child is selected.
        deletePictureFile(picture.name);

        if(picture.main) {
            deleteAlbumFile(picture._childID + ".jpg");
        }

        // Evicts the picture from the image cache by name so a removed bitmap is not drawn again
        // from memory.
        UIManager.getInstance().getCache().removeFromCaches(picture.name);

        Child child = getCurrentChild();

        if(child == null || child.id != picture._childID) {
            return;
        }

        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).onPictureUploaded(child.id, picture._toothID, picture.type);
            }
        });
    }

    @Override
    public void onTeethSyncStep() {
        AppLog.info("UIManager", "vkStepTeethSync");

        notifySyncStep(2);
    }

    @Override
    public void onEventsSyncStep() {
        AppLog.info("UIManager", "vkStepEventsSync");

        notifySyncStep(4);
    }

    @Override
    public void onPicturesLoaded(final Picture[] pictures) {
        if(activity == null) {
            return;
        }

        if(visibleLayoutId != R.layout.activity_main) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyPicturesChanged(pictures);
            }
        });
    }

    ////////////////////////////////////////////////
    // Activity session
    ////////////////////////////////////////////////

    public void setVisibleActivity(Activity activity, int layoutId) {
        // activity must not be null, because toString is called on it before anything is stored.
        AppLog.debug("UIManager", "setVisibleActivity " + activity.toString());

        // Activity and layout id are stored together, and the callbacks check both before touching
        // a screen; the manager holds this reference until the next call replaces it.
        this.activity = activity;
        visibleLayoutId = layoutId;

        if (cache != null) {
            cache.setActivity(activity);
        }
    }

    /**
     * Falls back to the application context so resource lookups work before any screen registers.
     */
    public Context getContext() {
        return (activity != null) ? activity : LFApplication.getAppContext();
    }

    /**
     * Comic messages are added one at a time and cleared by resetChildren each time children are
     * loaded.
     */
    private java.util.Vector messages = new java.util.Vector();

    public void addMessage(ComicsMessage el) {
        messages.add(el);
    }

    /**
     * Removes every message with that id through the iterator, which avoids the
     * ConcurrentModificationException that removing from the Vector inside the loop would raise.
     */
    public void removeMessagesById(int messageId) {
        Iterator it = messages.iterator();

        while(it.hasNext()) {
            ComicsMessage current = (ComicsMessage) it.next();

            if(current.getId() == messageId) {
                it.remove();
            }
        }
    }

    /**
     * Clears teeth ids and all comic messages, so counts need a new onIdsLoaded before use.
     */
    public void resetChildren(boolean reload) {
        teethIds = null;

        messages.clear();
    }
}
