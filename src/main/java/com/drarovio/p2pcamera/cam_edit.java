/*
 * Edits one camera entry in the "cam_list" preferences, chosen by the numeric "cam_n" extra that
 * onCreate parses into camIndex. loadConfig fills the three text fields from keys ending in that
 * index. If a JPEG named after the camera ID exists, it shows that photo with a delete button
 * beside it. Save runs saveConfig, which writes the fields back or clears the slot, then leaves
 * the screen the same way Cancel does. cameraConfig is shared: loadConfig fills it, saveConfig
 * overwrites it, and the delete handler reads its account to find the photo.
 */
package com.drarovio.p2pcamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class cam_edit extends Activity
	implements View.OnClickListener
{
  private Button cancelButton, saveButton;
  private ImageButton deleteButton;
  private EditText nameInput, idInput, passInput;
  private ImageView photoView;
  private AccountInfo cameraConfig;
  /**
   * Suffix added to every preference key, so index 3 reads and writes "cam_name_3", "cam_id_3" and
   * so on.
   */
  private int camIndex;


  private void loadConfig()
  {
    SharedPreferences sp;
    sp = getSharedPreferences("cam_list", MODE_PRIVATE);
    cameraConfig.reset();
    cameraConfig.name = sp.getString("cam_name_" + camIndex, null);
    cameraConfig.account = sp.getString("cam_id_" + camIndex, null);
    cameraConfig.password = sp.getString("cam_pass_" + camIndex, null);
    cameraConfig.rotation = sp.getInt("cam_rotate_" + camIndex, 0);
    nameInput.setText(cameraConfig.name);
    idInput.setText(cameraConfig.account);
    passInput.setText(cameraConfig.password);

    // With no stored ID there is no file name to look for, so the photo and its delete button stay
    // hidden.
    if (cameraConfig.account == null) {
      photoView.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
    } else {
      // The photo lives in the app's private files directory as "<ID>.jpg", so ID "ABC123" gives
      // ".../ABC123.jpg"; the delete handler builds the same path.
      String path = getFilesDir().getPath() + "/";
      path += cameraConfig.account + ".jpg";
      File files = new File(path);
      if (files.exists()) {
        try {
          FileInputStream stream = new FileInputStream(path);
          Bitmap bitmap = BitmapFactory.decodeStream(stream);
          stream.close();
          photoView.setImageBitmap(bitmap);
          photoView.setVisibility(View.VISIBLE);
          deleteButton.setVisibility(View.VISIBLE);
        } catch (IOException e) {
          photoView.setVisibility(View.GONE);
          deleteButton.setVisibility(View.GONE);
        }
      } else {
        photoView.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
      }
    }
  }

  private void saveConfig()
  {
    SharedPreferences mCfg;
    SharedPreferences.Editor editor;
    String oldID;

    mCfg = getSharedPreferences("cam_list", MODE_PRIVATE);
    editor = mCfg.edit();
    // Taken before the fields are overwritten from the inputs, so the rotation check below can
    // compare the old and new IDs.
    oldID = cameraConfig.account;

    cameraConfig.name = nameInput.getText().toString();
    cameraConfig.account = idInput.getText().toString();
    cameraConfig.password = passInput.getText().toString();
    // Empty inputs become null, so a blank field is stored the same way as one that was never set.
    if (cameraConfig.name != null && cameraConfig.name.length() == 0)
      cameraConfig.name = null;
    if (cameraConfig.account != null && cameraConfig.account.length() == 0)
      cameraConfig.account = null;
    if (cameraConfig.password != null && cameraConfig.password.length() == 0)
      cameraConfig.password = null;

    // A blank name together with a blank ID clears the whole slot, dropping any typed password and
    // the stored rotation as well.
    if (cameraConfig.name == null && cameraConfig.account == null) {
      editor.remove("cam_name_" + camIndex);
      editor.remove("cam_id_" + camIndex);
      editor.remove("cam_pass_" + camIndex);
      editor.remove("cam_rotate_" + camIndex);
    } else {
      // Reset the rotation when the camera ID changed
      if (oldID == null || cameraConfig.account == null || !oldID.equals(cameraConfig.account))
        cameraConfig.rotation = 0;

      editor.putString("cam_name_" + camIndex, cameraConfig.name);
      editor.putString("cam_id_" + camIndex, cameraConfig.account);
      editor.putString("cam_pass_" + camIndex, cameraConfig.password);
      // A zero rotation is stored as a missing key, which loadConfig reads as 0.
      if (cameraConfig.rotation > 0)
        editor.putInt("cam_rotate_" + camIndex, cameraConfig.rotation);
      else
        editor.remove("cam_rotate_" + camIndex);
    }

    // commit writes synchronously, so the values are stored before the save path finishes the
    // activity.
    editor.commit();
  }

  @Override
  public void onClick(View v)
  {
    if (v == saveButton) {
      saveConfig();
      // Reuses the cancel branch to finish with the slide animation; after it returns, neither
      // check below matches the save button.
      onClick(cancelButton);
    }

    if (v == cancelButton) {
      finish();
      overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }
    else if (v == deleteButton) {
      photoView.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      String path = getFilesDir().getPath() + "/";
      // Uses the ID held in cameraConfig, as set by loadConfig, not the text currently typed in
      // the ID field.
      path += cameraConfig.account + ".jpg";
      File files = new File(path);
      if (files.exists())
        files.delete();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.cam_edit);

    cancelButton = (Button)findViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);

    saveButton = (Button)findViewById(R.id.save);
    saveButton.setOnClickListener(this);

    nameInput = (EditText)findViewById(R.id.camera_name);
    idInput = (EditText)findViewById(R.id.camera_id);
    passInput = (EditText)findViewById(R.id.camera_pass);
    photoView = (ImageView)findViewById(R.id.photo);
    deleteButton = (ImageButton)findViewById(R.id.delete);
    deleteButton.setOnClickListener(this);

    cameraConfig = new AccountInfo();
    // The extra must be a decimal string; a missing or non-numeric value makes parseInt throw
    // here.
    camIndex = Integer.parseInt(getIntent().getStringExtra("cam_n"));
    // Runs last because it writes into the views and cameraConfig created above.
    loadConfig();
  }
}
