/*
 * Groups static helpers for the notes screens: a delete confirmation, the related-error dialog,
 * launching the player and building a display name from a file path. The dialog helpers cast the
 * activity to PausableActivity to get its support fragment manager. openPlayer either asks a
 * picture-in-picture player to switch video through a local broadcast or starts PlayerActivity for
 * a result. getDisplayName handles plain files, encrypted files and encrypted QSV files.
 */
package com.iqiyi.amoeba.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.iqiyi.amoeba.common.database.greendao.db.QsvDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.ui.PausableActivity;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.PlayerActivity;

import java.io.File;

public class NoteUtil {

    /**
     * The activity has to be a PausableActivity because of the cast below. isNotes picks one of
     * two message strings. The cancel button has no action, and the confirm button runs the given
     * listener.
     */
    public static void showDeleteConfirm(Activity context,
                                         View.OnClickListener onClickListener, boolean isNotes) {
        AmobaDialog amobaDialog = new AmobaDialog()
                .setTitle(context.getString(R.string.tip_delete_ensure))
                .setMessage(context.getString(isNotes ?
                        R.string.note_yn_ensure_deletes : R.string.note_yn_ensure_delete))
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.ensure), () -> runListener(onClickListener));
        amobaDialog.show(((PausableActivity)context).getSupportFragmentManager(), "DeleteFileDialog");
    }

    private static void runListener(View.OnClickListener onClickListener) {
        // The listener always receives a null view, so it must not use its argument.
        onClickListener.onClick(null);
    }

    public static void showRelatedErrorDialog(Activity activity) {
        RelatedErrorDialogFragment dialogFragment = RelatedErrorDialogFragment.newInstance();
        // Needs a PausableActivity for the same reason as showDeleteConfirm.
        dialogFragment.show(((PausableActivity)activity).getSupportFragmentManager(), "showRelatedErrorDialog");
    }

    public static void openPlayer(Activity activity, String path, int pos) {
        boolean bisInPIP = false;
        // Picture-in-picture only exists from API 26, so older devices always take the activity
        // launch path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bisInPIP = PlayerActivity.isInPipMode();
        }
        AlogLogger.info("AMB_PLAY", "openPlayer, bisInPIP: " + bisInPIP);
        if(bisInPIP) {
            // The player is already running in picture-in-picture mode: switch its video
            Intent aintent = new Intent("broad_cast_switch_video");
            aintent.putExtra("file_path", path);
            aintent.putExtra("from", 103);
            aintent.putExtra("file_name", MediaFileUtils.getFileName(path));
            aintent.putExtra("playPos", pos);
            aintent.putExtra("intentFromNotice", false);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(aintent);
        } else {
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("file_path", path);
            intent.putExtra("from", 103);
            intent.putExtra("file_name", MediaFileUtils.getFileName(path));
            intent.putExtra("playPos", pos);
            intent.putExtra("intentFromNotice", false);
            // Request code 101; VideoNoteListActivity reloads its notes when a result comes back
            // with result code 102.
            activity.startActivityForResult(intent, 101);
        }
    }

    /**
     * Null or empty paths give an empty name. For a path ending in .amoeba_encrypt the name comes
     * from EncryptUtil, and if that name ends in .qsv in any letter case, QsvDbManager is asked
     * for the name of parent + "/" + that name. For example, /a/b/x.amoeba_encrypt whose
     * EncryptUtil name is v.QSV is looked up as /a/b/v.QSV. A path with no parent keeps the
     * EncryptUtil name, and any other path uses MediaFileUtils.getFileName.
     */
    public static String getDisplayName(String path) {
        if (path == null || path.equals("")) {
            return "";
        }
        String name;
        if (path.endsWith(".amoeba_encrypt")) {
            String encryptName = EncryptUtil.getDisplayName(path);
            if (encryptName.toLowerCase().endsWith(".qsv")) {
                String qsvPath = new File(path).getParent();
                if (qsvPath != null) {
                    name = QsvDbManager.getInstance().getDisplayName(qsvPath + "/" + encryptName);
                } else {
                    name = encryptName;
                }
            } else {
                name = encryptName;
            }
        } else {
            name = MediaFileUtils.getFileName(path);
        }
        return name;
    }
}
