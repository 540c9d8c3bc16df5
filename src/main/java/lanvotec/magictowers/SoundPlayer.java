/*
 * Plays the game's sound effects through one shared SoundPool on the music stream. initialise
 * loads each effect once and stores its pool sound id in a public static field, which callers then
 * pass to playSound. release frees the pool and resets those fields to -1, so playSound ignores
 * them afterwards. The mute state lives in Settings: playSound and stopAllSounds read it on each
 * call, while setMuted writes it and rescales the volume of recent streams. Only the id of the
 * last stream played is kept, so stop and volume changes reach a window of stream ids ending at
 * that id.
 */
package lanvotec.magictowers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import lanvotec.magictowers.R;

public class SoundPlayer {
    
    /**
     * Created lazily by getInstance, and the constructor is private, so every caller works with
     * this one instance and its pool.
     */
    private static SoundPlayer sInstance = null;
    
    private SoundPool mSoundPool = null;
    private Map<Integer, Integer> mSoundPoolMap = null;
    private AudioManager mAudioManager = null;
    /**
     * Guards initialise so that repeated calls, such as one from each activity's onCreate, do not
     * load the sounds again; release sets it back to false.
     */
    private boolean mInitialised = false;
    
    /* The current number of concurrent streams */
    final int CONCURRENT_STREAMS = 4;
    /* Key under which loaded sounds are stored in the sound pool map */
    private int mId = 1;
    
    /* Keep the id of the stream played most recently so that we can calculate
     * the range of stream id's 
     */
    private int mLastStream = 0;
    
    /**
     * Each of these holds a SoundPool sound id once initialise has run; -1 marks a sound that is
     * not loaded, and playSound returns early for it.
     */
    public static int ALL_PILES_REMOVED=-1;
    public static int BUTTON_SELECT=-1; 
    public static int CANT_USE_CARD = -1;
    public static int CARD_FROM_DECK_TURN = -1;
    public static int CARD_FROM_LAYOUT = -1;
    public static int CARDS_START_DEAL = -1;
    public static int GAME_OVER = -1;
    public static int ROUND_COMPLETE_SCORE = -1;
    public static int WILD_CARD = -1;
    
    private Context mContext = null;
    
    private SoundPlayer() {
        mSoundPoolMap = new HashMap<Integer, Integer>();
    }
    
    public static SoundPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new SoundPlayer();
        }        
        return sInstance;
    }
    
    public void initialise(Context aContext) {
        
        // Only the first call's context is used until release clears the flag.
        if (!mInitialised) {
            mContext = aContext;
            // Up to CONCURRENT_STREAMS effects can play at once on the music stream; the last
            // argument is the sample-rate quality.
            mSoundPool = new SoundPool(CONCURRENT_STREAMS, AudioManager.STREAM_MUSIC, 0);
            
            ALL_PILES_REMOVED = loadSound(aContext, R.raw.all_piles_removed);  
            BUTTON_SELECT = loadSound(aContext, R.raw.button_select);  
            CANT_USE_CARD = loadSound(aContext, R.raw.cant_use_card);  
            CARD_FROM_DECK_TURN = loadSound(aContext, R.raw.card_from_deck_turn_over);  
            CARD_FROM_LAYOUT = loadSound(aContext, R.raw.card_from_layout);  
            CARDS_START_DEAL = loadSound(aContext, R.raw.cards_deal_at_start);  
            GAME_OVER = loadSound(aContext, R.raw.game_over);  
            ROUND_COMPLETE_SCORE = loadSound(aContext, R.raw.round_complete_score_ping);  
            WILD_CARD = loadSound(aContext, R.raw.wild_card);  
            
            // The audio manager is fetched after loading, and playSound does nothing while it is
            // still null.
            mAudioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
            mInitialised = true;
        }
    }
    
    private int loadSound(Context aContext, int aResource) {
        // Loads with priority 1; the returned id is what play needs, so it is both stored in the
        // map and returned.
        int loadedId = mSoundPool.load(aContext, aResource, 1);
        mSoundPoolMap.put(mId, loadedId);
        return loadedId;
    }
    
    public void release() {
        if (mSoundPoolMap != null)  {
            mSoundPoolMap.clear();
        }
        
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        
        // Resetting to -1 makes later playSound calls with these fields return early.
        ALL_PILES_REMOVED=-1;
        BUTTON_SELECT=-1; 
        CANT_USE_CARD = -1;
        CARD_FROM_DECK_TURN = -1;
        CARD_FROM_LAYOUT = -1;
        CARDS_START_DEAL = -1;
        GAME_OVER = -1;
        ROUND_COMPLETE_SCORE = -1;
        WILD_CARD = -1;
        
        mInitialised = false;
    }
    
    
    public boolean isMuted() {
        return !Settings.getInstance().getSoundEnabled();    
    }
    
    
    
    public void stopAllSounds() {
        if (!isMuted()) {
            if (mSoundPool != null) {
                // Covers stream ids from the last one down to CONCURRENT_STREAMS below it, but
                // never below 1; with mLastStream at 10 this stops ids 10 to 6, and at 0 the loop
                // does not run.
                int firstStream = Math.max(1, mLastStream - CONCURRENT_STREAMS);
                for (int id = mLastStream; id >= firstStream; id--) {
                    mSoundPool.stop(id);
                }
            }
        }
    }
    
        public void setMuted(boolean aMuted) {
        if (mSoundPool != null) {
            // When the sound is already in the requested state, nothing is saved or changed.
            if (isMuted() == aMuted) {
                return;
            }
            
            Settings.getInstance().setSoundEnabled(!aMuted);
            
            int firstStream = Math.max(1, mLastStream - CONCURRENT_STREAMS);
            
            // Turn volume to 0 if muting
            if (aMuted) {
                    for (int id = mLastStream; id >= firstStream; id--) {
                        mSoundPool.setVolume(id, 0.0f, 0.0f);
                    }
            }
            // Turning on unmuting - instate the sound volume
            else {
                if (mAudioManager != null) {
                    // Get the music stream volume
                    float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Scales the volume to SoundPool's 0 to 1 range; index 6 of a maximum of 15
                    // gives 0.4, and the division is float because streamVolume is a float.
                    streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    
                    for (int id = mLastStream; id >= firstStream; id--) {
                            mSoundPool.setVolume(id, streamVolume, streamVolume);
                    }
                }                
            }
        }
    }
    
    public void playSound(int aSound) {
        
        if (mAudioManager != null && mSoundPool != null) {
            
            // The sound is not loaded, or the pool has been released.
            if (aSound == -1) {
                return;
            }
            
            // Get the muted state
            if (isMuted()) {
                return;
            }
            
            // Get the music stream volume
            float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Plays at priority 1, with no loop and at normal rate; the returned stream id becomes
            // the top of the range that stopAllSounds and setMuted reach.
            mLastStream = mSoundPool.play(aSound, streamVolume, streamVolume, 1, 0, 1);
            Log.d("JNI", "Stream " + mLastStream);
        }
    }
    
    public void volumeUp() {
        
        if (mAudioManager != null) {
            // Flags of 0 change the system music volume without showing the volume UI.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        }
    }

    public void volumeDown() {
        
        if (mAudioManager != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        }
    }
    
    

}
