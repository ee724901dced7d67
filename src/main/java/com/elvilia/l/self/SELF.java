/*
 * Adapts an ad manager, AdMgr, to the RhAd ad interface. Each show request creates an ad in AdMgr,
 * shows it, and records in hashTag which caller hash (rhHash) belongs to the AdMgr hash that came
 * back. The listener set up in the constructor maps AdMgr callbacks back through hashTag and
 * forwards them as handler messages via sendMsg, so an event for an ad missing from the table
 * carries tag 0. Interstitial, banner and native ads each keep one current instance in their own
 * hash field, with -1 meaning none, and removeAd hides and forgets them and releases matching
 * AdInfo entries.
 */
package com.elvilia.l.self;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvilia.l.rhad.RhAd;

import java.util.Enumeration;
import java.util.Hashtable;

public class SELF extends RhAd {
    public SELF(Activity ctx, String appID, String channel, String cpId) {
        super(ctx, appID, channel);
        // Inflates the adv layout before any ad is requested; adVg is cached, so later calls reuse
        // the same view.
        getAdVg();
        AdMgr.init(ctx, new AdListener() {
            @Override
            public void success(int hash) {
                int tag = getHashTag(hash);
                sendMsg(AD_HANDLER_CODE_SUCCESS, 0, tag, null);
            }

            @Override
            public void failed(int hash, String str) {
                int tag = getHashTag(hash);
                // Unlike the other callbacks, a failure sends the AdMgr hash as the second
                // argument together with the error text.
                sendMsg(AD_HANDLER_CODE_ERROR, hash, tag, str);
            }

            @Override
            public void click(int hash, String msg) {
                int tag = getHashTag(hash);
                sendMsg(AD_HANDLER_CODE_CLICKD, 0, tag, null);
            }

            @Override
            public void release(int hash) {

            }

            @Override
            public void ready(int hash) {
                int tag = getHashTag(hash);
                sendMsg(AD_HANDLER_CODE_LOADED, 0, tag, null);
            }

            @Override
            public void hide(int hash) {
                int tag = getHashTag(hash);
                sendMsg(AD_HANDLER_CODE_DISMISSED, 0, tag, null);
            }

            @Override
            public void close(int hash) {
                int tag = getHashTag(hash);
                sendMsg(AD_HANDLER_CODE_CLOSE, 0, tag, null);
            }
        }, cpId, appID);
    }

    /**
     * Finds the caller hash for an AdMgr hash by scanning the keys. It returns 0 when the table is
     * null or the hash is absent, for example after a newer ad of the same kind replaced its
     * entry.
     */
    private int getHashTag(int hash) {
        if (hashTag == null) {
            return 0;
        }
        Enumeration<Integer> enumeration = hashTag.keys();
        while (enumeration.hasMoreElements()) {
            int key = enumeration.nextElement();
            if (key == hash) {
                return hashTag.get(key);
            }
        }
        return 0;
    }

    private ViewGroup getAdVg() {
        if (adVg == null) {
            adVg = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.adv, null);
        }
        return adVg;
    }

    ViewGroup adVg;

    Hashtable<Integer, Integer> hashTag = new Hashtable<>();

    /**
     * -1 means no ad of that kind is current; AdMgr hashes are treated as live when they are >= 0.
     */
    int interstitialHash = -1;
    int bannerHash = -1;
    int nativeHash = -1;

    @Override
    public void splash(String rhId, ViewGroup viewParent, int rhHash) {
        // Splash ads are not tracked in a field, so a second splash does not hide the first, and
        // its mapping stays until removeAd(-1) clears the table.
        int hash = AdMgr.instance().adSplash(rhId);
        AdMgr.instance().show(hash);
        hashTag.put(hash, rhHash);
    }

    @Override
    public void interstitial(String rhId, ViewGroup viewParent, int rhHash) {
        // Hides the previous interstitial and drops its mapping, so its later events resolve to
        // tag 0 rather than to the new caller's hash.
        if (interstitialHash >= 0) {
            AdMgr.instance().hide(interstitialHash);
            hashTag.remove(interstitialHash);
        }
        interstitialHash = AdMgr.instance().adInterstitial(rhId);
        AdMgr.instance().show(interstitialHash);
        hashTag.put(interstitialHash, rhHash);
    }

    @Override
    public void banner(String rhId, ViewGroup viewParent, int rhHash) {
        if (bannerHash >= 0) {
            AdMgr.instance().hide(bannerHash);
            hashTag.remove(bannerHash);
        }
        bannerHash = AdMgr.instance().adBanner(rhId);
        AdMgr.instance().show(bannerHash);
        hashTag.put(bannerHash, rhHash);
    }

    @Override
    public void rewardVideo(String rhId, ViewGroup viewParent, int rhHash) {
        // Reward video is not offered: the caller gets an error message right away, tagged with
        // its own hash.
        sendMsg(AD_HANDLER_CODE_ERROR, 0, rhHash, "SELF暂不支持激励视频");
    }

    @Override
    public void nativeAd(String type, String rhId, ViewGroup viewParent, int rhHash) {
        if (nativeHash >= 0) {
            AdMgr.instance().hide(nativeHash);
            hashTag.remove(nativeHash);
        }
        nativeHash = AdMgr.instance().adNative(rhId, type);
        AdMgr.instance().show(nativeHash);
        hashTag.put(nativeHash, rhHash);
    }

    @Override
    public void removeAd(int type) {
        // -1 releases everything in AdMgr and empties the table, but leaves the three hash fields
        // at their current values.
        if (type == -1) {
            AdMgr.instance().release();
            hashTag.clear();
            return;
        }

        // adType selects which AdInfo entries the loop below releases; native matches the value
        // "-1", and an unrecognised type leaves adType as initialised.
        String adType = "";

        if (type == AD_TYPE_BANNER) {
            if (bannerHash >= 0) {
                AdMgr.instance().hide(bannerHash);
                hashTag.remove(bannerHash);
            }
            bannerHash = -1;
            adType = AdMgr.AD_TYPE_BANNER;
        } else if (type == AD_TYPE_INTERSTITIAL) {
            if (interstitialHash >= 0) {
                AdMgr.instance().hide(interstitialHash);
                hashTag.remove(interstitialHash);
            }
            interstitialHash = -1;
            adType = AdMgr.AD_TYPE_INTERSTITIAL;
        } else if (type == AD_TYPE_REWARDVIDEO) {
            adType = AdMgr.AD_TYPE_REWARD_VIDEO;
        } else if (type == AD_TYPE_SPLASH) {
            adType = AdMgr.AD_TYPE_SPLASH;
        } else if (type == AD_TYPE_NATIVE) {
            if (nativeHash >= 0) {
                AdMgr.instance().hide(nativeHash);
                hashTag.remove(nativeHash);
            }
            nativeHash = -1;
            adType = "-1";
        }
        // Releases every AdInfo whose type equals adType, passing adInfo.hashCode() as the AdMgr
        // key.
        for (int i = 0; i < AdMgr.instance().listInfo.size(); i++) {
            AdInfo adInfo = AdMgr.instance().listInfo.get(i);
            if (adInfo.type.equals(adType)) {
                AdMgr.instance().release(adInfo.hashCode());
            }
        }
    }

    @Override
    public void reset() {

    }

}
