/*
 * Shows a member's profile read from the XML in the start bundle, along with the member's face,
 * name and signature. When the profile is the current user's own, tapping the face opens a
 * chooser. Gallery leads to a pick and then a 640x640 crop, and camera leads to a capture and then
 * the same crop. Either way the result is written to a fresh file under the face folder and
 * uploaded through Platform. mFilePath and mFileUri carry that file between the chooser and the
 * onActivityResult steps.
 */
package com.draverix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.PictureHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.XmlFactory;
import com.other.ShowSelect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class PeerFullInfo extends Activity {
	

	/**
	 * Request codes that onActivityResult uses to tell which step of the face flow has finished.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_BIG_CUT = 3;// 大图裁剪
	private static final int PHOTO_REQUEST_SMALL_CUT = 4;// 小图裁剪
	private Uri mUri;
	private String mFilePath;
	private String mFileUri;
	private Bitmap mBitmap;
	private ImageView mFace;
	private int mUserID = 0;
	
	private Dialog mChooseDialog;
	/**
	 * Size passed to the crop for both paths, with a 1:1 aspect ratio.
	 */
	private int mFaceWidth = 640;
	private int mFaceHeight = 640;
	
	/**
	 * header, gallery and camera take a View, which is the form a layout onClick attribute needs;
	 * each first closes the chooser dialog.
	 */
	public void header(View v) {
		mChooseDialog.dismiss();
		Intent intent = new Intent(this, ShowSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void gallery(View v) {
		mChooseDialog.dismiss();
		// The name is a random UUID with its dashes removed, so each choice writes a new
		// 32-character .jpg name.
		mFilePath = Platform.mFilePath + "/face/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
		
		Intent intent1 = new Intent(Intent.ACTION_PICK);
		intent1.setType("image/*");
		startActivityForResult(intent1, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * 拍照
	 */
	public void camera(View v) {
		mChooseDialog.dismiss();
		mFilePath = Platform.mFilePath + "/face/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
		mFileUri = "file://" + mFilePath;
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without mounted storage no output file is given, and the later crop step is skipped as
		// well.
		if (hasSdcard()) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.parse(mFileUri));
		}
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}
	
	/**
	 * True only for MEDIA_MOUNTED; a read-only mount returns false.
	 */
	private boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	void btnFace() {
		// Only the signed-in user's own profile opens the chooser.
		if (mUserID != Platform.mInstance.self_id()) {
			return ;
		}
		
		View chooseView = getLayoutInflater().inflate(R.layout.photo_choose,
				null);
		mChooseDialog = new Dialog(
				this, R.style.transparentFrameWindowStyle);
		mChooseDialog.setContentView(chooseView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = mChooseDialog.getWindow();
		// 设置显示动画
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// The dialog's y offset is set to the display height, and the width fills the screen.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		Button btnCancel = (Button)mChooseDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChooseDialog.dismiss();
			}
			
		});
		
		mChooseDialog.onWindowAttributesChanged(wl);
		mChooseDialog.setCanceledOnTouchOutside(true);
		mChooseDialog.show();
	}
	
	/**
	 * 裁剪图片方法实现
	 */
	private void cropImageUri(int x, int y, int requestCode, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("scale", true);
		// The crop goes to the new face file, not over the picture it is cut from.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath)));
		// With return-data false, the crop result is read back from the output file and not from
		// the returned intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Replaces any existing file and writes JPEG at quality 100. A null bitmap (a crop that could
	 * not be read) only removes the file, and write errors are only printed.
	 */
	private void saveBitmap(String vcFile) {
		File file = new File(vcFile);
		if (file.exists()) {
			file.delete();
		}
		if (mBitmap == null) {
			return ;
		}
		
		try {
			FileOutputStream out = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker, camera or crop changes nothing.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// The branch is chosen by request code.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			// A gallery result with no intent is ignored.
			if (intent != null) {
				mUri = intent.getData();
				cropImageUri(mFaceWidth, mFaceHeight, PHOTO_REQUEST_SMALL_CUT, mUri);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA) {
			// The camera wrote to mFileUri, so that file is cropped onto itself, since mFilePath
			// names the same file.
			if (hasSdcard()) {
				cropImageUri(mFaceWidth, mFaceHeight, PHOTO_REQUEST_BIG_CUT,
						Uri.parse(mFileUri));
				System.out.println("getExternalStorageDirectory = "
						+ Environment.getExternalStorageDirectory());
			}
		} else if(requestCode == PHOTO_REQUEST_BIG_CUT) {
			// The large crop is shown, saved and uploaded like the small one.
			try {
                mBitmap = PictureHelper.decodeUriAsBitmap(Uri.parse(mFileUri));
                mFace.setImageBitmap(mBitmap);	
            } catch (Exception e) {
                e.printStackTrace();
            }												
			saveBitmap(mFilePath);
			Platform.mInstance.upload_face(mFilePath);
		} else if(requestCode == PHOTO_REQUEST_SMALL_CUT) {
			// The small crop is read from mFilePath, where cropImageUri wrote it, and then saved
			// over that same file before upload.
			mBitmap = PictureHelper.decodeUriAsBitmap(Uri.fromFile(new File(mFilePath)));
			mFace.setImageBitmap(mBitmap);
			saveBitmap(mFilePath);
			
			Platform.mInstance.upload_face(mFilePath);
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Holds the start bundle so onSaveInstanceState can store it again, because onCreate removes
	 * it from the intent.
	 */
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peer_full);
		
		Intent intent = getIntent();
		//从intent取出bundle
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bundle = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		String data = bundle.getString("data");
		mUserID = bundle.getInt("id", 0);
		intent.removeExtra("key");
		
		ArrayList<String> memberInfo = new ArrayList<String>();
		// The fields are filled only when parsing returns 0 and gives at least one value; values
		// are then read by position: 1 name, 2 nickname, 8 age, 9 sex, 21 to 23 country, province
		// and city.
		int ret = XmlFactory.process_infomember(data, memberInfo);
		if (ret == 0 && memberInfo.size() > 0) {
			TextView tvIDValue = (TextView)findViewById(R.id.tvIDValue);
			tvIDValue.setText(String.valueOf(mUserID));
			
			TextView tvNameValue = (TextView)findViewById(R.id.tvNameValue);
			tvNameValue.setText(memberInfo.get(1));
			
			TextView tvSexValue = (TextView)findViewById(R.id.tvSexValue);
			// Sex "0" (in any case) picks the first label, and any other value picks the second.
			tvSexValue.setText(memberInfo.get(9).equalsIgnoreCase("0") ? "女" : "男");
			
			TextView tvAgeValue = (TextView)findViewById(R.id.tvAgeValue);
			tvAgeValue.setText(memberInfo.get(8));
			
			TextView tvNicknameValue = (TextView)findViewById(R.id.tvNicknameValue);
			tvNicknameValue.setText(memberInfo.get(2));
			
			TextView tvCountryValue = (TextView)findViewById(R.id.tvCountryValue);
			tvCountryValue.setText(memberInfo.get(21));
			
			TextView tvProvinceValue = (TextView)findViewById(R.id.tvProvinceValue);
			tvProvinceValue.setText(memberInfo.get(22));
			
			TextView tvCityValue = (TextView)findViewById(R.id.tvCityValue);
			tvCityValue.setText(memberInfo.get(23));
		}
		
		//加载Face
		mFace = (ImageView)findViewById(R.id.btnFace);
		mFace.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				btnFace();
			}
			
		});
		
		PublicObject.PeerItem peer = PeerManager.getPeer(mUserID);
		// An unknown member gets a placeholder whose nickname is the plain id and which has no
		// face, so the default image stays.
		if (peer == null) {
			peer = new PublicObject.PeerItem();
			peer.mUserID = mUserID;
			peer.mNickName = String.valueOf(mUserID);
		}
		else
		{
			if (peer.isFaceFile() && peer.getFaceFile() != null) {
				mFace.setImageBitmap(peer.getFaceBmp());
			}
		}
		
		
		TextView tvName = (TextView)findViewById(R.id.tvNickName);
		TextView tvSignature = (TextView)findViewById(R.id.tvSignature);
		tvName.setText(peer.getNickName());
		tvSignature.setText(peer.getSignature());
		
		ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
}
