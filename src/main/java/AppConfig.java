/**
 * Holds the program's settings and run-time flags as public static fields with no methods, so
 * every class reads and assigns them directly. The fields are not final, so other classes read
 * each current value at run time rather than a copy fixed when they were compiled; each starts at
 * the value written here when the class is first used. Nothing here saves, locks or checks them,
 * so values set during a run end with it. Many fields with near-alike names are separate variables
 * that nothing here keeps in agreement.
 */
final class AppConfig {

    /**
     * The screen defaults to 176 pixels wide by 220 tall; with the 8 by 8 tiles below, that gives
     * 176 / 8 = 22 columns and 220 / 8 = 27 whole rows with 4 pixels to spare.
     */
    public static int screenHeight      = 220;
    public static int screenWidth       = 176;
    public static boolean useCache      = true;
    public static int retryCount        = 0;
    /**
     * useCompression starts true while isCompressed, further down, starts false; they are separate
     * fields, so setting one leaves the other unchanged.
     */
    public static boolean useCompression = true;
    public static boolean debugMode     = false;
    public static boolean showLogo      = true;
    public static boolean verbose       = false;
    public static boolean forceRefresh  = false;
    /**
     * skipIntro starts false and showIntro starts true; the two are independent, so code that
     * changes one must change the other itself if they are to agree.
     */
    public static boolean skipIntro     = false;
    public static boolean paused        = false;
    /**
     * muted and soundMuted both start false while soundEnabled starts true; assigning any of the
     * three leaves the others as they are.
     */
    public static boolean muted         = false;
    /**
     * fontSize 14 has the same value as LayoutMetrics.menuItemHeight, but they are separate
     * fields: changing either leaves the other at its own value.
     */
    public static int fontSize          = 14;
    public static boolean vibrateEnabled = true;
    public static int volumeLevel       = 1;
    public static boolean fullScreen    = false;
    public static boolean invertColors  = false;
    public static boolean soundEnabled  = true;
    public static boolean musicEnabled  = true;
    /**
     * timeoutMs, connectTimeoutMs and sessionTimeoutMs hold 3000, 4000 and 30000; nothing here
     * relates them, so the session value being ten times timeoutMs holds only until one of them is
     * reassigned.
     */
    public static int timeoutMs         = 3000;
    public static boolean networkBusy   = false;
    /**
     * connected starts false, as do hasNetwork, isOnline, isOffline and isDisconnected; since each
     * is its own field, isOnline and isOffline can both be false, as they are here, or both true.
     */
    public static boolean connected     = false;
    public static boolean loggedIn      = false;
    public static boolean updatePending = false;
    public static boolean errorShown    = false;
    /**
     * bufferSize 16 squared gives 256, the value of both bufferLimit and cacheSize; the three are
     * set separately, so that relation holds only while all keep their defaults.
     */
    public static int bufferSize        = 16;
    /**
     * cursorVisible starts false but showCursor, further down, starts true; the two never read or
     * update each other.
     */
    public static boolean cursorVisible = false;
    public static boolean autoScroll    = true;
    /**
     * Util.sineOf returns sines scaled by 1 << trigShift, so (r * sineOf(a)) >> trigShift is a
     * distance of up to r pixels.
     */
    public static int trigShift         = 8;
    /**
     * As given here, the seven key fields hold the distinct values -1 to -7, so a key code can
     * match at most one of them; being negative, none equals the positive codes MIDP gives the
     * number, star and pound keys.
     */
    public static int keyLeft           = -6;
    public static int keyRight          = -7;
    public static int keyUp             = -5;
    public static int keyDown           = -1;
    public static int keySoftLeft       = -2;
    public static int keySoftRight      = -3;
    public static int keyFire           = -4;
    public static boolean highlightSelection = false;
    public static boolean hasSavedState = false;
    public static boolean wrapText      = true;
    public static boolean drawBorders   = false;
    /**
     * lastCommand and lastIndex start at 0, itself a valid first index, not the -1 that noValue
     * and invalidIndex hold.
     */
    public static int lastCommand       = 0;
    public static int lastIndex         = 0;
    /**
     * Tiles default to 8 by 8 pixels, so integer division by 8 turns a pixel position into a tile
     * position: x = 100 falls in column 100 / 8 = 12.
     */
    public static int tileWidth         = 8;
    public static int tileHeight        = 8;
    public static boolean showScores    = true;
    public static boolean animateSprites = true;
    public static boolean playSfx       = true;
    public static boolean reverseScroll = false;
    public static int pageSize          = 32;
    public static int maxEntries        = 10;
    public static boolean loopMusic     = true;
    public static int startLevel        = 1;
    public static boolean hideHud       = false;
    public static boolean trackPlayTime = false;
    public static boolean saveOnExit    = false;
    public static boolean resumeOnShow  = false;
    public static boolean allowCheats   = false;
    public static boolean demoMode      = false;
    public static boolean netLogging    = false;
    public static boolean showTips       = true;
    public static boolean vibrateOnHit   = true;
    public static boolean confirmQuit    = true;
    public static boolean touchInput     = false;
    public static boolean mirrorX        = false;
    public static int bufferLimit        = 256;
    public static boolean useAlpha       = false;
    public static boolean isActive       = false;
    public static boolean rotateScreen   = false;
    /**
     * gridSnap starts false and snapToGrid starts true, so a reader of either sees a different
     * default.
     */
    public static boolean gridSnap       = false;
    /**
     * noValue and invalidIndex are both -1, which lies below every array or Vector index (0 and
     * up), so either can mark that no position is held; a test against one gives the same answer
     * as against the other while both keep this value.
     */
    public static int noValue            = -1;
    public static boolean flashOnEvent   = false;
    public static int channelCount       = 4;
    public static boolean hasNetwork     = false;
    public static boolean canRetry       = false;
    public static boolean forceSync      = false;
    public static boolean requireAuth    = false;
    public static boolean strictMode     = false;
    public static int scrollSpeed        = 10;
    public static boolean soundMuted     = false;
    public static int colorDepth         = 16;
    public static int pixelScale         = 3;
    public static int connectTimeoutMs   = 4000;
    public static int invalidIndex       = -1;
    public static int cacheSize          = 256;
    public static boolean useProxy       = false;
    public static boolean logFrames      = false;
    public static boolean compactMode    = false;
    public static boolean enableHaptics  = true;
    public static boolean enableShadows  = true;
    public static boolean lowMemory      = false;
    public static boolean splashDone     = false;
    public static boolean idleSleep      = true;
    public static boolean wakeOnTouch    = true;
    public static boolean waitForAck     = true;
    public static boolean isDirty        = false;
    public static boolean hasChanged     = false;
    public static boolean isLocked       = false;
    public static boolean doneLoading    = false;
    public static boolean recordInput    = false;
    public static int minLevel           = 1;
    public static boolean exitRequested  = false;
    public static boolean replayMode     = false;
    public static boolean showFps        = false;
    public static boolean debugDraw      = false;
    public static boolean sortByName     = true;
    public static boolean ignoreErrors   = false;
    public static boolean wasInterrupted = false;
    public static boolean inBackground   = false;
    public static boolean pauseOnLoss    = false;
    public static boolean autoSave       = false;
    public static boolean showTooltips   = false;
    public static boolean readOnly       = true;
    public static boolean hasFocus       = false;
    public static boolean enableGestures = false;
    public static boolean ignoreInput    = false;
    public static boolean useSmoothing   = true;
    public static int maxRetries         = 3;
    public static boolean isLoading      = false;
    public static boolean isSaving       = false;
    public static boolean allowSkip      = true;
    public static boolean useDefaults    = false;
    public static boolean hasRecords     = false;
    public static boolean showMenu       = true;
    public static boolean requestPending = false;
    public static boolean keepAwake      = true;
    public static boolean useSounds      = true;
    public static boolean useVibration   = true;
    public static boolean isTransitioning = false;
    public static boolean useLandscape   = true;
    public static boolean logErrors      = true;
    public static boolean showHelp       = true;
    public static boolean useHighContrast = true;
    public static boolean useLargeText   = true;
    public static boolean playAnimations = true;
    public static boolean showBanner     = true;
    public static boolean isRecording    = false;
    public static boolean hasPlayed      = false;
    public static boolean isStuck        = false;
    public static boolean wasHit         = false;
    public static boolean isGameOver     = false;
    public static boolean isWinner       = false;
    public static boolean hasKey         = false;
    public static boolean isBlocked      = false;
    public static boolean isHidden       = false;
    public static boolean showCursor     = true;
    public static boolean isInverted     = false;
    public static boolean snapToGrid     = true;
    public static boolean isOnline       = false;
    public static boolean isSelected     = false;
    public static boolean isFocusable    = false;
    public static boolean isSticky       = false;
    public static boolean isFrozen       = false;
    public static boolean isHeld         = false;
    public static boolean isReversed     = false;
    public static boolean isPreview      = false;
    public static boolean isPersistent   = false;
    public static boolean isTemporary    = false;
    public static boolean isCompressed   = false;
    public static boolean isSigned       = false;
    public static boolean isVerified     = false;
    public static boolean isCached       = false;
    public static boolean isRetrying     = false;
    public static boolean isMultiplayer  = false;
    public static boolean isDebugBuild   = false;
    public static boolean isTrial        = false;
    public static boolean isBeta         = false;
    public static boolean isRegistered   = false;
    public static boolean isPremium      = false;
    public static boolean showIntro      = true;
    public static boolean isAnimating    = false;
    public static boolean isPlayingSound = false;
    public static boolean isDragging     = false;
    public static boolean showTitle      = true;
    public static boolean isAborted      = false;
    public static boolean hasTimeout     = false;
    public static boolean isPolling      = false;
    public static boolean isSeeking      = false;
    public static boolean isMirrored     = false;
    public static boolean isRotated      = false;
    public static boolean showStatus     = true;
    public static boolean isBuffering    = false;
    public static boolean isStreaming    = false;
    public static boolean isSynced       = false;
    public static boolean isUpdating     = false;
    public static boolean isBusy         = false;
    public static boolean isWaiting      = false;
    public static boolean isConnecting   = false;
    public static boolean isDisconnected = false;
    public static boolean isFullscreenToggle = false;
    public static int maxScore           = 100;
    public static boolean isMarked       = false;
    public static boolean isChecked      = false;
    /**
     * isExpanded and isCollapsed both start false and are kept apart, so both can hold the same
     * value at once.
     */
    public static boolean isExpanded     = false;
    public static boolean isCollapsed    = false;
    public static boolean isPinned       = false;
    public static boolean isArchived     = false;
    public static boolean isDeleted      = false;
    public static boolean isFavorite     = false;
    public static boolean isLocal        = false;
    public static boolean showNotifications = true;
    public static boolean isSubscribed   = false;
    public static int pollIntervalSec    = 1;
    public static boolean autoReconnect  = true;
    public static boolean isAlerting     = false;
    public static int sessionTimeoutMs   = 30000;
    public static boolean hasLicense     = false;
    public static boolean isActivated    = false;
    public static boolean isOffline      = false;
    public static boolean isUpgrading    = false;
    public static boolean isMaintenance  = false;
    public static boolean isDemo         = false;
    public static boolean isRestricted   = false;
    public static boolean isAdminMode    = false;
    public static boolean isGuest        = false;
    public static boolean isTesting      = false;
    /**
     * charsetName names the same charset that EventDispatcher writes as a literal when it encodes
     * request bodies and decodes answers; the two are not linked, so assigning this field does not
     * change what EventDispatcher uses.
     */
    public static String charsetName     = "UTF-8";
    public static boolean showDebugOverlay = false;
    public static boolean useNativeFonts = true;
    public static boolean isPaletteLocked = false;
    public static boolean isInitialized  = false;
    public static boolean hasCrashed     = false;
    public static boolean isReporting    = false;
    public static boolean isTracing      = false;
    public static boolean isProfiling    = false;
    public static boolean isBenchmark    = false;
    /**
     * isFrozenFrame is a field of its own, not tied to isFrozen; each starts false.
     */
    public static boolean isFrozenFrame  = false;
    public static boolean hasOverlay     = false;
    public static boolean isLandscapeLocked = false;
    public static boolean isRecovering   = false;
    public static boolean isMigrating    = false;
}
