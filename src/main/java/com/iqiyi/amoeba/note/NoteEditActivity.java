/*
 * Shows and edits one note passed in as the serializable "note" extra. The note's playUrl field
 * holds the title and its cover field holds the content. Tapping either field makes it editable
 * and shows the ensure button. Ensure saves both fields through FileDbManager, locks the fields
 * again, and sets result 102 with the updated note.
 */
package com.iqiyi.amoeba.note;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.iqiyi.amoeba.common.data.VideoInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.player.R;

public class NoteEditActivity extends BaseActivity {

    EditText titleEdit;
    EditText contentEdit;
    VideoInfo note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        // On this early return no fields or listeners are set up, so the page shows only its
        // layout.
        if (getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getSerializable("note") == null) {
            return;
        }

        // 初始化界面，展示用户保存的笔记数据
        note = (VideoInfo) getIntent().getExtras().getSerializable("note");
        // 笔记标题
        titleEdit = findViewById(R.id.title);
        // 笔记详情
        contentEdit = findViewById(R.id.content);
        // 填入笔记标题和内容
        titleEdit.setText(note.playUrl);
        contentEdit.setText(note.cover);

        // 设置上两个编辑区域的点击事件
        titleEdit.setOnClickListener(view -> onTitleClicked(view));
        contentEdit.setOnClickListener(view -> onContentClicked(view));

        // 设置确定按钮
        findViewById(R.id.ensure).setOnClickListener((view) -> onEnsureClicked(view));

        // 这里就直接返回笔记查看界面
        findViewById(R.id.button_back).setOnClickListener(view -> onBackClicked(view));
    }

    // 更改完成之后的回退
    private void onBackClicked(View view) {
        onBackPressed();
    }

    // 点击标题
    private void onTitleClicked(View view) {
        // Showing the ensure button here lets the user save only after starting to edit.
        findViewById(R.id.ensure).setVisibility(View.VISIBLE);
        // 设置标题编辑框能获取焦点并且处于编辑模式
        titleEdit.setFocusable(true);
        titleEdit.setFocusableInTouchMode(true);
        titleEdit.requestFocus();
        // 弹出软键盘以供用户编辑笔记标题
        InputUtils.showKeyboard(this, titleEdit);
    }

    // 编辑笔记详情
    private void onContentClicked(View view) {
        // 设置编辑笔记内容并且处于编辑状态
        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);
        findViewById(R.id.ensure).setVisibility(View.VISIBLE);
        contentEdit.requestFocus();
        // 弹出软键盘以供用户编辑笔记内容
        InputUtils.showKeyboard(this, contentEdit);
    }

    // 编辑笔记完成
    private void onEnsureClicked(View view) {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();

        // Empty content shows a warning toast. If the title is also empty, nothing is saved; with
        // a non-empty title the save still goes ahead with empty content.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showLongToast(this, getString(R.string.note_create_content_necessary));
            if (TextUtils.isEmpty(title)) return;
        } else {
            // 当title是空而且笔记内容不空的时候，截取笔记内容的开头作为标题
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                // A title is taken from content of up to 10 characters in full, or otherwise from
                // its first 10 characters. For example, "Hello world!" gives "Hello worl".
                if (content.length() < 11) {
                    title = content;
                } else {
                    title = content.substring(0, 10);
                }
            }
        }

        // 更新笔记到数据库中
        note.playUrl = title;
        // The same note object is updated in place and saved, so the returned extra carries the
        // new title and content.
        note.cover = content;
        FileDbManager.getInstance().saveVideoNote(note);

        // 设置界面的状态
        contentEdit.setFocusable(false);
        contentEdit.setFocusableInTouchMode(false);
        titleEdit.setFocusable(false);
        titleEdit.setFocusableInTouchMode(false);
        findViewById(R.id.ensure).setVisibility(View.GONE);

        // 提示笔记编辑成功
        ToastUtil.showLongToast(this, getString(R.string.note_created_succ));

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("note", note);
        data.putExtras(bundle);
        // Result 102 is the code GroupNotesActivity checks to reload its list.
        setResult(102, data);
        QosReporter.getInstance().postItemClick(TrackingKeys.notelistSource,
                TrackingKeys.notelistNoteexit, "", TrackingKeys.notelistNoteexitDone);

        // 设置界面的状态
        findViewById(R.id.ensure).setVisibility(View.GONE);
        // The keyboard is hidden after the fields have lost focusability, leaving the page in view
        // mode.
        InputUtils.hideKeyboard(NoteEditActivity.this);
    }


}
