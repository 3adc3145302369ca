/*
 * Supplies the row views for the enterprise tree, recycling inflated child_layout views through a
 * ViewHolder stored in the view's tag. A leaf row is drawn as a peer looked up by node id. It
 * shows a face image, name and signature, with the image turned grayscale when the peer is
 * offline. A branch row shows the node's own name and icon with the signature hidden. The left
 * indent for depth is added afterwards by TreeBaseAdapter.getView.
 */
package com.enterprise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.ImageGray;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.draverix.PeerManager;

import java.util.List;

public class TreeAdapter<T> extends TreeBaseAdapter<T> {
	public TreeAdapter(Context context, List<T> data,int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException
	{
		super(context, data,defaultExpandLevel);
	}
	@Override
	public View getConvertView(TreeNode node, int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		if (convertView == null) {
			// The add button is hidden only here at inflation, and a recycled view keeps it
			// hidden.
			convertView = mInflater.inflate(R.layout.child_layout,null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.contactIcon);
			Button mBtnAdd = (Button)convertView.findViewById(R.id.btnAdd);
			mBtnAdd.setVisibility(View.GONE);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.signature = (TextView) convertView.findViewById(R.id.signature);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled view may have come from either kind of row, so each branch resets the icon
		// size and signature visibility itself.
		if(node.isLeaf()){
			PublicObject.PeerItem peer=PeerManager.getPeer(node.getId());
			if(peer==null){
				// When PeerManager has no entry for the id, the row shows the platform's own user
				// instead.
				peer=Platform.mInstance.mSelf;
			}
			// offline peers get a grayscale face
			if(!peer.isOnline()){
				// For an offline peer the face resource is decoded and converted to grayscale
				// again on every bind.
				Bitmap mb = ImageGray.toGrayscale(BitmapFactory.decodeResource(holder.icon.getResources(), PeerManager.getImageIdx(peer.mFaceIdx)));
				holder.icon.setImageBitmap(mb);
			}else{
				holder.icon.setImageResource(PeerManager.getImageIdx(peer.mFaceIdx));
			}
			ViewGroup.LayoutParams p = holder.icon.getLayoutParams();
			// Leaf icons are forced to 120 x 120, and branch icons below are set to 64 x 64.
			p.height = 120;p.width=120;
			holder.icon.setLayoutParams(p);
			holder.name.setText(peer.getUserName());
			holder.signature.setText(peer.getSignature());
			holder.signature.setVisibility(View.VISIBLE);
		}
		else{
			holder.name.setText(node.getName());
			holder.icon.setImageResource(node.getIcon());
			ViewGroup.LayoutParams p = holder.icon.getLayoutParams();
			p.width = 64;p.height=64;
			holder.icon.setLayoutParams(p);
			holder.icon.setMaxWidth(32);holder.icon.setMaxHeight(32);
			holder.signature.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Caches the three looked-up child views so a recycled row skips the findViewById calls.
	 */
	private final class ViewHolder {
		ImageView icon;
		TextView name;
		TextView signature;
	}
}
