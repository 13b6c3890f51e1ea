/*
 * Hosts an ad web container inside a RelativeLayout and keeps one registered view per Context in a
 * static map of weak references, which getInstance reads and removeInstance clears. The
 * constructor takes size and id from its arguments or from XML attributes, starts hidden, builds
 * the AdWebView child and registers itself unless preloading. Visibility is tracked in its own
 * field: setVisibility refuses VISIBLE while no ad is flagged, and onWindowVisibilityChanged drops
 * VISIBLE until the container is initialised.
 */
package com.baidu.wangmeng.remote;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import com.baidu.wangmeng.remote.download.AdSdkHelper;
import com.baidu.wangmeng.remote.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdView extends RelativeLayout {

	
	/**
	 * Both sides are weak, so the map keeps neither the Context nor the view alive; cleared
	 * entries are pruned lazily in getInstance. WeakReference does not override equals, so lookups
	 * walk the keys and compare the referenced Context by identity.
	 */
	private static Map<WeakReference<Context>, WeakReference<AdView>> instanceMap = new HashMap<WeakReference<Context>, WeakReference<AdView>>();
	private static List<AnimationSet> animationSets = new ArrayList<AnimationSet>();
	private static ClassLoader proxyLoader = null;
	
	/**
	 * With no loader set, this falls back to the parent of the loader that loaded AdView.
	 */
	public static ClassLoader getProxyLoader() {
		if (proxyLoader == null) {
			return AdView.class.getClassLoader().getParent();
		} else {
			return proxyLoader;
		}
	}
	
	public static void setProxyLoader(ClassLoader loader) {
		Logger.debug(">>>setProxyLoader setted");
		proxyLoader = loader;
	}

	public static void setAppId(String appid){
		AdManager.setAppId(appid);
	}

	protected int color;
	protected int adSize = AdSize.SIZE_20x3.getValue();
	protected String adId = "debug";
	protected boolean isPreLoad = false;
	protected int type = 0;

	/**
	 * Removes each entry whose Context or view has been collected and returns the view registered
	 * for this exact Context object, or null. A failure on one entry is logged and the walk goes
	 * on.
	 */
	public static AdView getInstance(Context context) {
		Iterator<WeakReference<Context>> it = instanceMap.keySet().iterator();
		AdView instance = null;
		while(it.hasNext()) {
			try {
				WeakReference<Context> key = it.next();
				instance = instanceMap.get(key).get();
				if (key.get() == null || instance == null) {
					it.remove();
					continue;
				}
				if (key.get() == context) {
					return instance;
				}
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return null;
	}

	public static boolean getLogable() {
		return false;
	}

	private final AdWebView container;

	public AdView(Context context, AttributeSet attrs, int adSize, String adId) {
		this(context, attrs, false, null, adSize, adId, 0);
	}

	protected boolean colorSeted = false;
	/**
	 * Shadow of the last accepted visibility; getVisibility returns this instead of the
	 * framework's value.
	 */
	private int visibility;
	/**
	 * Set through setNoAdToShow; while true, setVisibility(VISIBLE) is ignored.
	 */
	private boolean noAdToShow;

	long createdTime = System.currentTimeMillis();
	
	private AdView(Context context, AttributeSet attrs, boolean isPreload, String networkAddr, int adSize, String adId, int type) {
		super(context, attrs);
		this.type = type;
		Logger.debug("AdView.constructor");
		createdTime = System.currentTimeMillis();
		this.adSize = adSize;

		if (adId != null) {
			this.adId = adId;
		}

		// An adSize of -2 marks a preload view: XML attributes are not read and the view is not
		// registered.
		if (-2 == this.adSize) {
			isPreLoad = true;
			isPreload = true;
		} else {
			if (attrs != null) {

				Logger.debug("AdView.attributeset="+attrs+"  attributeset.getIdAttribute="+attrs.getIdAttribute());
				
				String nameSpace = "http://schemas.android.com/apk/res/"+context.getPackageName();
				
				try {
					// -1 means the attribute is absent and the constructor argument stays; a value
					// found in XML overrides it.
					int attrSize = attrs.getAttributeUnsignedIntValue(nameSpace, "adSize", -1);
					Logger.debug("AdView adSize from xml:", attrSize);
					if (attrSize != -1) {
						this.adSize = attrSize;
					}
				} catch (Exception e) {
					Logger.debug(e);
				}
				
				try {
					String attrId = attrs.getAttributeValue(nameSpace, "adId");
					Logger.debug("AdView adId from xml:", attrId);
					if (attrId != null) {
						this.adId = attrId;
					}
				} catch (Exception e) {
					Logger.debug(e);
				}
			}
		}

		AdManager.checkSdk(context);
		// The container is not yet assigned here, so the overridden setVisibility skips the
		// window-visibility callback.
		setVisibility(INVISIBLE);

		container = new AdWebView(context, networkAddr, this);

		AdSdkHelper.init(context);

		// Reads the local flag, which the -2 branch may have set, so preload views skip
		// registration.
		if (!isPreload) {
			registerInstance(context);
		}
		getContainer().setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(getContainer());
	}

	/**
	 * Adds this view only if no key already refers to the same Context object; a second view for
	 * that Context is not recorded, and getInstance keeps returning the first.
	 */
	private void registerInstance(Context context) {
		AdManager.checkPermissions(context);

		boolean exist = false;
		Iterator<WeakReference<Context>> it = instanceMap.keySet().iterator();
		Logger.debug("instances:" + instanceMap.size());
		while (it.hasNext()) {
			WeakReference<Context> ref = it.next();
			if (ref.get() == context) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			instanceMap.put(new WeakReference<Context>(context), new WeakReference<AdView>(this));
		}
	}

	private boolean isNoAdToShow() {
		return noAdToShow;
	}

	/**
	 * Removes the one entry whose Context and view both match by identity, detaching the view from
	 * its parent first. A non-AdView argument fails the cast, which is logged, and nothing is
	 * removed.
	 */
	public static void removeInstance(Context context, Object adView) {
		Iterator<WeakReference<Context>> it = instanceMap.keySet().iterator();
		AdView instance = null;
		try {
			AdView adv = (AdView) adView;
			while(it.hasNext()) {
				try {
					WeakReference<Context> key = it.next();
					instance = instanceMap.get(key).get();
					if (key.get() == context && instance == adv) {
						if (adv.getParent() != null) {
							((ViewGroup)adv.getParent()).removeView(adv);
						}
						it.remove();
						return;
					}
				} catch (Exception e) {
					Logger.debug(e);
				}
			}
		} catch (Exception e) {
			Logger.debug(e);
		} 
	}

	AdWebView getContainer() {
		return container;
	}

	void setNoAdToShow(boolean noAdToShow) {
		this.noAdToShow = noAdToShow;
	}

	boolean shouldSkipDisplay() {
		Logger.debug("AdView.hasSpam =>");
		try {
			if (isNoAdToShow()) {
				Logger.info("AdView", "没有可展示的推广");
				return true;
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		return false;
	}
	@Override
	public int getVisibility() {
		return visibility;
	}
	@Override
	protected void onDetachedFromWindow() {
		Logger.debug("AdView.onDetachedFromWindow");
		getContainer().onDetached();
		super.onDetachedFromWindow();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Logger.debug("remote.AdView.onLayout", changed, l, t, r, b);
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// While the container is missing or not initialised, a VISIBLE notice is dropped whole:
		// neither the field nor the superclass is updated.
		if (visibility == VISIBLE && (getContainer() == null || !getContainer().isInited())) {
			return;
		}
		this.visibility = visibility;
		super.onWindowVisibilityChanged(visibility);
		Logger.debug("AdView.onWindowVisibilityChanged", 
				String.format("visibility: %s dim(%d, %d)", 
						visibility, getWidth(), getHeight()));
		try {
			// A missing or non-ViewGroup parent throws here and is only logged.
			ViewGroup parent = (ViewGroup)this.getParent();
			parent.setBackgroundColor(Color.TRANSPARENT);
			Logger.debug("AdView getParent:"+parent);
		} catch (Exception e) {
			Logger.debug("AdView getParent Exception:"+e);
		}
	}


	/**
	 * Width is the screen width, except in landscape, where it becomes maxWidthPercent of the
	 * width or, when that percent is not positive, the screen height. Height is
	 * width*ratioY/ratioX, or ratioY dp when ratioX is not positive; a negative ratioY keeps the
	 * full screen height. Example: a 1080px-wide portrait screen with 20:3 gives 1080x162.
	 */
	public void resize(int ratioX, int ratioY, int maxWidthPercent) {
		Logger.debug("AdView.resize", ratioX + " "+ratioY+" "+maxWidthPercent);
		// The view needs layout params already, from a parent or set earlier, before this is
		// called.
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		float density = displayMetrics.density;
		if (screenWidth > screenHeight) {
			if (maxWidthPercent > 0) {
				screenWidth = screenWidth * maxWidthPercent / 100;
			} else {
				screenWidth = screenHeight;
			}
		}
		int width = screenWidth;
		int height = screenHeight;
		
		if (ratioY >= 0) {
			if (ratioX<=0) {
				height = (int) (ratioY * density);
			} else {
				height = width * ratioY / ratioX;
			}
		}
		layoutParams.width = width;
		layoutParams.height = height;
		setLayoutParams(layoutParams);
		requestLayout();
	}
	@Override
	public void setAlpha(float alpha) {
		Logger.debug("AdView.setAlpha", "override, do nothing");
	}
	@Override
	public void setBackgroundColor(int color) {
		Logger.debug("AdView.setBackgroundColor", color);
		super.setBackgroundColor(color);
	}
	/**
	 * Maps each known AdSize value to its ratio; SIZE_SCREEN uses 4:3, and any other value leaves
	 * the size unchanged.
	 */
	public void setDefaultSize() {
		Logger.debug("AdView.setDefaultSize", adSize);
		if (adSize == AdSize.SIZE_20x3.getValue()) {
			resize(20, 3, 0);
		} else if (adSize == AdSize.SIZE_20x2.getValue()) {
			resize(20, 2, 0);
		} else if (adSize == AdSize.SIZE_20x5.getValue()) {
			resize(20, 5, 0);
		} else if (adSize == AdSize.SIZE_1x1.getValue()) {
			resize(1, 1, 0);
		} else if (adSize == AdSize.SIZE_SCREEN.getValue()) {
			resize(4, 3, 0);
		}
	}

	public void setListener(Handler.Callback callback) {
		getContainer().setMessageCallback(callback);
	}
	protected void setRealBackColor(int color) {
		Logger.debug("AdView.setBackColor", color);
		super.setBackgroundColor(color);
	}

	@Override
	public void setVisibility(int visibility) {
		Logger.debug("AdView.setVisibility", "visibility:" + visibility);
		if (visibility == VISIBLE && shouldSkipDisplay()) {
			return;
		}
		super.setVisibility(visibility);
		this.visibility = visibility;
		if (getContainer() != null && getContainer().isInited()) {
			onWindowVisibilityChanged(visibility);
		}
	}
}
