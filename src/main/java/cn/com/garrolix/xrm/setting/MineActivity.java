/*
 * Profile screen that loads the user's details and avatar through SettingManager when its views
 * are bound, lets the user edit the phone number in ChangeTelephoneActivity, and replaces the
 * avatar from the camera or the gallery. Replacing the avatar is a chain of activity results:
 * capture or pick, crop in another app through CameraManager.startPhotoZoom, decode the cropped
 * file, upload it as Base64, then show it and store it in the local SystemUserModel. The
 * CameraManager created in onCreate owns the camera and crop files that onActivityResult reads
 * back. Taking a photo needs CAMERA, requested through EasyPermissions.
 */
package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.BaseActivity;
import cn.com.garrolix.corelib.image.BitmapUtils;
import cn.com.garrolix.corelib.image.ImageUtils2;
import cn.com.garrolix.corelib.permision.AfterPermissionGranted;
import cn.com.garrolix.corelib.permision.AppSettingsDialog;
import cn.com.garrolix.corelib.permision.EasyPermissions;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.SystemUserModel;
import cn.com.garrolix.xrm.camera.CameraManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class MineActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * All request codes share the single switch in onActivityResult, so this value must differ
     * from CameraManager's codes.
     */
    public static final int REQUEST_CHANGE_TELEPHONE = 102;
    private static final int RC_CAMERA_PERM = 124;
    /**
     * Each upload is named with a fresh random UUID plus this extension, so names don't repeat
     * between uploads.
     */
    private static final String AVATAR_EXTENSION = ".jpg";

    private TextView txtNickName;
    private TextView txtTelephone;
    private ImageView imgAvatar;
    private TextView txtDepartment;
    private TextView txtEmailAddress;

    RelativeLayout layoutTelephone;  //电话号码布局
    RelativeLayout layoutAvatarContainer;
    CameraManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        cameraManager = new CameraManager(this);
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment_setting;
    }

    @Override
    protected void initViews()
    {
        layoutTelephone =  (RelativeLayout)findViewById(R.id.layout_telephone);    //电话部分的点击
        layoutAvatarContainer = (RelativeLayout)findViewById(R.id.layout_avatar_container);
        imgAvatar = (ImageView)findViewById(R.id.img_avatar);
        txtNickName = (TextView)findViewById(R.id.txt_nickname);
        txtDepartment = (TextView)findViewById(R.id.txt_depart);
        txtEmailAddress = (TextView)findViewById(R.id.txt_email);
        txtTelephone = (TextView)findViewById(R.id.txt_tele);

        // Both requests start as soon as the views are bound, and the fields are filled later by
        // their callbacks.
        getPersonalInfo();  //获得个人信息 属性
        getAvatar();

        imgAvatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Item index 0 takes a photo; any other index opens the gallery.
                new AlertDialog.Builder(MineActivity.this).setItems(new String[]{"拍照", "选择照片"}, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if(i == 0)
                        {
                            gotoCameraActivity();
                        }
                        else
                        {
                            gotoPhotoChooseActivity();
                        }
                    }
                }).show();
            }
        });

        layoutTelephone.setOnClickListener(new View.OnClickListener()  //电话布局的点击事件
        {
            @Override
            public void onClick(View v)
            {
                gotoChangeTelephoneActivity();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)   //启动其它activity的回调方法
    {
        // Cancelled or failed results of every kind are ignored, including from the cropper, so
        // the avatar and phone number stay unchanged.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
            // A gallery pick is resolved to a file path and wrapped in a FileProvider URI with
            // authority package name plus ".fileprovider" so the cropping app can read it; an
            // empty path means nothing happens.
            case CameraManager.REQUEST_CHOOSE_PHOTO:  //意味着是从相册中使用其它activiy回来的
                File imgCamera;
                String path = ImageUtils2.getImagePath(this,data.getData()); //返回要裁剪图片的path
                if (!StringUtils.isNullOrEmpty(path))
                {
                    imgCamera = new File(path);   //创建imagefile 为后面的uri使用
                    Uri imgUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imgCamera );
                    cameraManager.startPhotoZoom(imgUri);// 调用其它app的裁剪方法
                }
                break;
            case CameraManager.REQUEST_ZOOM_PHOTO: //意味着是从裁剪activity中返回来的。
                Uri cropUri;
                Bitmap bitmap = null;
                //判断版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    cropUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", cameraManager.getmCropFile() );
                }
                else
                {
                    cropUri = Uri.fromFile(cameraManager.getmCropFile());
                }
                // Try-with-resources closes the stream; on an IOException the stack trace is
                // printed and bitmap is still null when uploadAvatar runs.
                try (InputStream in = getContentResolver().openInputStream(cropUri))
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                uploadAvatar(bitmap);
                break;
            // The displayed number is replaced only when the child screen reports a change.
            case REQUEST_CHANGE_TELEPHONE:    //意味着是从ChangeTelephoneActivity返回的
                boolean change = data.getBooleanExtra(ChangeTelephoneActivity.EXTRA_DATA_CHANGED, false);
                if (change)
                {
                    txtTelephone.setText(data.getStringExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE));
                }
                break;

            // This result is handled the same way as REQUEST_CHOOSE_PHOTO: resolve the path, wrap
            // it, then crop.
            case CameraManager.SELECT_PIC_KITKAT: //返回了选中图片的数据，进行裁剪
                File imgCamera2;
                String path2 = ImageUtils2.getImagePath(this,data.getData()); //返回要裁剪图片的path
                if (!StringUtils.isNullOrEmpty(path2))
                {
                    imgCamera2 = new File(path2);
                    Uri imgUri3 = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imgCamera2 );    //赋值给裁剪方法
                    cameraManager.startPhotoZoom(imgUri3);// 调用其它app的裁剪方法
                }
                break;

            // After a capture, the photo file held by cameraManager is sent to cropping, which
            // returns under REQUEST_ZOOM_PHOTO.
            case CameraManager.REQUEST_RT_TAKENORMALPHOTO:
                //当从拍照回来后，调用其他app的裁剪方式
                Uri cameraUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    cameraUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", cameraManager.getmCameraFile() );
                }
                else
                {
                    cameraUri = Uri.fromFile(cameraManager.getmCameraFile());
                }

                cameraManager.startPhotoZoom(cameraUri); //调用其他app的裁剪方式
                break;
            default:
                break;
        }
    }

    /**
     * The upload uses the current user id as the object id, a random file name, the Base64 image
     * and module type "SystemUser". On success the bitmap is shown and cached locally; on error
     * the server message is shown as a toast.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        AvatarModel avatarModel = new AvatarModel();
        avatarModel.setObjectId(AppUtils.getUserID(this));
        avatarModel.setFileName(UUID.randomUUID().toString() + AVATAR_EXTENSION);
        avatarModel.setFileBase64Content(BitmapUtils.toBase64(bitmap));
        avatarModel.setModuleType("SystemUser");

        SettingManager settingManager = SettingManager.getInstance(this);
        // Callback is an inner class of SettingManager, so it is created through the instance with
        // settingManager.new; requireNonNull throws before any request if getInstance returned
        // null.
        Objects.requireNonNull(settingManager).uploadAvatar(avatarModel, settingManager.new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                imgAvatar.setImageBitmap(bitmap);
                updateAvatar(bitmap);
            }

            @Override
            public void onError(String data) {
                ToastUtils.shortToast(MineActivity.this,data);
            }
        });
    }

    /**
     * Stores the avatar as Base64 in the local user record for the current user id; if no record
     * exists, nothing is saved.
     */
    private void updateAvatar(Bitmap bitmap)
    {
        SystemUserModel userModel = SystemUserModel.loadFromDb(AppUtils.getUserID(this));
        if (userModel != null)
        {
            userModel.setAvatar(BitmapUtils.toBase64(bitmap));
            userModel.save();
        }
    }

    private void gotoChangeTelephoneActivity() {
        Intent intent = new Intent(this, ChangeTelephoneActivity.class);
        // The displayed number is passed in so the edit form starts with it, and the answer
        // returns under REQUEST_CHANGE_TELEPHONE.
        intent.putExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE,txtTelephone.getText().toString());
        startActivityForResult(intent, REQUEST_CHANGE_TELEPHONE);
    }

    private void getPersonalInfo()
    {
        SettingManager settingManager = SettingManager.getInstance(this);
        Objects.requireNonNull(settingManager).getProfile(settingManager.new Callback<ProfileModel>() {
            @Override
            public void onSuccess(ProfileModel data)
            {
                bindPersonInfo(data);
            }

            @Override
            public void onError(String data)
            {
                ToastUtils.longToast(MineActivity.this,data);
            }
        });
    }

    private void getAvatar() {
        SettingManager.getInstance(this).getAvatar(Objects.requireNonNull(SettingManager.getInstance(this)).new Callback<String>() {
            @Override
            public void onSuccess(String data)
            {
                // A reply that is null, empty or made only of double quotes counts as no avatar;
                // for example, the JSON empty string "\"\"" becomes empty after the quotes are
                // removed, and the current image is kept.
                if (StringUtils.isNullOrEmpty(data) || StringUtils.isNullOrEmpty(data.replaceAll("\"", "")))
                {
                    return;
                }

                // The data is decoded twice: once for the view and once for the cache, which
                // encodes it to Base64 again.
                imgAvatar.setImageBitmap(BitmapUtils.fromBase64(data));
                updateAvatar(BitmapUtils.fromBase64(data));
            }

            @Override
            public void onError(String data)
            {
                ToastUtils.longToast(MineActivity.this, data);
            }
        });
    }

    private void bindPersonInfo(ProfileModel model)
    {
        // A null profile leaves every field as it is.
        if (model == null)
        {
            return;
        }
        txtNickName.setText(model.getUserName());
        txtDepartment.setText(model.getBusinessUnitName());
        txtEmailAddress.setText(model.getEmailAddress());
        txtTelephone.setText(model.getPhone());
    }

    /**
     * The annotation ties this method to RC_CAMERA_PERM; onPermissionsGranted is empty, so taking
     * the photo after a grant depends on that link.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void gotoCameraActivity()
    {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA))
        {
            cameraManager.takephoto();
        }
        else
        {
            EasyPermissions.requestPermissions(this, RC_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }


    private void gotoPhotoChooseActivity()
    {
        // The picked image comes back under REQUEST_CHOOSE_PHOTO and goes to cropping from there.
        cameraManager.openGallery(CameraManager.REQUEST_CHOOSE_PHOTO);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Once the system will no longer show the CAMERA prompt, the settings dialog is the only
        // remaining way to grant it.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_camera))
                    .setTitle(getString(R.string.need_permisions))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_CAMERA_PERM)
                    .build().show();
        }
    }
}
