/*
 * Plays a local video file or an http stream onto this view's surface through one MediaPlayer at a
 * time. Each start releases the earlier player and builds a new one bound to the surface holder.
 * It then prepares that player asynchronously, and starts and seeks it once prepared. When the
 * surface is destroyed mid-playback, the position is saved and the player stopped; when a surface
 * is created again, playback of mediaUrl resumes from that position. mediaUrl and currentPosition
 * carry this state between the paths.
 */
package com.elvilia.l.dwv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class SurfaceMediaView extends SurfaceView implements SurfaceHolder.Callback {
    SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;

    private boolean isPlaying;
    /**
     * Milliseconds saved by surfaceDestroyed; only a value above 0 makes surfaceCreated resume,
     * which then resets it.
     */
    private int currentPosition = 0;
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private Button close;
    private String mediaUrl;

    public SurfaceMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        //注册SurfaceView回调函数
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        if (close != null) {
            close.setOnClickListener(closeListener);
        }
    }


    /**
     * Returns true without calling super, so every key press sent to this view is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("SMV", "SurfaceHolder 被创建");
        // A video that was paused or not yet playing when the surface went away left this at 0, so
        // it does not restart.
        if (currentPosition > 0) {
            play(currentPosition, mediaUrl);
            currentPosition = 0;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.i("SMV", "SurfaceHolder 大小被改变");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Keeps the playing position, so that surfaceCreated resumes there.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        stop();
    }

    public void play(final int msec,String path) {
        mediaUrl = path;
        // https also matches and is streamed. Anything else is trimmed and opened as a local file,
        // while mediaUrl keeps the untrimmed path.
        boolean isUrl = path.startsWith("http");
        if (isUrl) {
            playOnline(msec, path);
        } else {
            path= path.trim();
            final File file = new File(path);
            if (!file.exists()) {
                Log.e("RHAD", "本地视频文件路径错误");
                return;
            }
            startPlayer(msec, file.getAbsolutePath());
        }
    }

    /**
     * Plays source (a file path or a stream url) on a new player, from msec once it is prepared.
     * A player left from an earlier play is released first.
     */
    private void startPlayer(final int msec, String source) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            //设置声音效果
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(source);
            //把 SurfaceHolder 投放到mediaPlayer
            mediaPlayer.setDisplay(surfaceHolder);
            Log.i("RHAD", "开始装载");

            //异步加载并设置加载完成监听
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    Log.i("RHAD", "装载完成");
                    // Start comes before the seek, so a resume from 5000 ms starts the player and
                    // then jumps to 5000.
                    mediaPlayer.start();
                    //设置定位
                    mediaPlayer.seekTo(msec);
                }

            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    // Retries mediaUrl from 0 on a fresh player.
                    play(0);
                    isPlaying = false;
                    return false;
                }
            });

        } catch (Exception e) {
            // If setDataSource fails, for example, the error is only printed and mediaPlayer keeps
            // the new unprepared player.
            e.printStackTrace();
        }
    }

    /**
     * Starts mediaUrl again from msec on a fresh player, releasing the old one.
     */
    private void play(int msec) {
        // Nulling after release stops startPlayer from releasing this same player again.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        play(msec, mediaUrl);
    }

    public void playOnline(final int msec, String path) {
        mediaUrl = path;
        startPlayer(msec, path);
    }

    /**
     * A paused or still-preparing player is left as is; only a playing one is stopped, released
     * and cleared.
     */
    protected void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }

    }

    /**
     * The seek is overridden at once, since play(0) releases this player and starts mediaUrl from
     * 0 on a new one.
     */
    protected void replay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);

        }
        play(0);

    }

    protected void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

    }

    /**
     * Called on any non-null player, whatever its state, to resume after pause.
     */
    protected void continuePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.start();

        }
    }

}
