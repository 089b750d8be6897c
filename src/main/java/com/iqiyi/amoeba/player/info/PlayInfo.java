/*
 * Holds the saved playback state for one media path: position, duration, play and cache states,
 * decode type, frame size, speed, ab start and end times, chosen subtitle and track, and the
 * bSingleRepeat and bOpenBackground flags. PlayInfoDao maps each field to a column of the
 * PLAY_INFO table, building new objects through the full constructor and refreshing existing ones
 * through setters and public fields. The id stays null until the first insert, and the DAO's
 * hasKey relies on that.
 */
package com.iqiyi.amoeba.player.info;

public class PlayInfo {
  /**
   * Boxed so that null means not yet stored; the DAO then leaves the key unbound and writes the
   * generated row id back through setId.
   */
  public Long id;

  /**
   * Stored in a UNIQUE column, so at most one row can hold a given non-null path.
   */
  public String path;
  public int pos;
  public long duration;
  public int playState;
  /**
   * The no-argument constructor starts this at -1, while the other numeric states start at 0.
   */
  public int playcacheState;
  public int decodeType;
  public int width;
  public int height;
  public boolean isVideo;
  public float playSpeed;
  /**
   * Private, like abEndTime, bSingleRepeat and bOpenBackground, so these four are reachable only
   * through accessors while the other fields are also public.
   */
  private boolean isRunning;
  public int abStartTime;
  private int abEndTime;
  public String subtitlePath;
  public String subtitleName;
  public String trackPath;
  public String trackName;
  private boolean bSingleRepeat;
  private boolean bOpenBackground;

    /**
     * Takes every field in table column order; PlayInfoDao.readEntity passes cursor values in
     * exactly this order, so adding or moving a field means changing both together.
     */
    public PlayInfo(Long id, String path, int pos, long duration, int playState, int playcacheState, int decodeType,
            int width, int height, boolean isVideo, float playSpeed, boolean isRunning, int abStartTime, int abEndTime,
            String subtitlePath, String subtitleName, String trackPath, String trackName, boolean bSingleRepeat, boolean bOpenBackground) {
        this.id = id;
        this.path = path;
        this.pos = pos;
        this.duration = duration;
        this.playState = playState;
        this.playcacheState = playcacheState;
        this.decodeType = decodeType;
        this.width = width;
        this.height = height;
        this.isVideo = isVideo;
        this.playSpeed = playSpeed;
        this.isRunning = isRunning;
        this.abStartTime = abStartTime;
        this.abEndTime = abEndTime;
        this.subtitlePath = subtitlePath;
        this.subtitleName = subtitleName;
        this.trackPath = trackPath;
        this.trackName = trackName;
        this.bSingleRepeat = bSingleRepeat;
        this.bOpenBackground = bOpenBackground;
    }

    /**
     * Defaults for a new, unsaved record: id left null, empty strings instead of null, speed 1.0,
     * isVideo true and playcacheState -1.
     */
    public PlayInfo() {
      this.path="";
      this.path = "";
      this.pos = 0;
      this.duration = 0L;
      this.playState = 0;
      this.playcacheState = -1;
      this.decodeType = 0;
      this.width = 0;
      this.height = 0;
      this.isVideo = true;
      this.playSpeed = 1.0F;
      this.isRunning = false;
      this.abStartTime = 0;
      this.abEndTime = 0;
      this.subtitlePath = "";
      this.subtitleName = "";
      this.trackPath = "";
      this.trackName = "";
      this.bSingleRepeat = false;
      this.bOpenBackground = false;
    }

    /**
     * Covers the id and playback-state fields only; path, frame size, ab times, bSingleRepeat and
     * the subtitle and track details are left out.
     */
    public String toDebugString() {
        return " [id: " + this.id
                + ", pos: " + this.pos
                + ", duration: " + this.duration
                + ", playState: " + this.playState
                + ", playcacheState: " + this.playcacheState
                + ", isVideo: " + this.isVideo
                + ", decodeType: " + this.decodeType
                + ", playSpeed: " + this.playSpeed
                + ", isrunning: " + this.isRunning
                + ", bOpenbackground: " + this.bOpenBackground + "]";
    }

    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getPath() {
        return this.path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public int getPos() {
        return this.pos;
    }
    public void setPos(int pos) {
        this.pos = pos;
    }
    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * playState, playcacheState, width and height have getters but no setters, so the DAO assigns
     * those public fields directly when refreshing an instance.
     */
    public int getPlayState() {
        return this.playState;
    }

    public int getPlaycacheState() {
        return this.playcacheState;
    }

    public int getDecodeType() {
        return this.decodeType;
    }

    public void setDecodeType(int decodeType) {
        this.decodeType = decodeType;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isVideo() {
        return this.isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public float getPlaySpeed() {
        return this.playSpeed;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
    }
    public boolean isRunning() {
        return this.isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }
    public int getAbStartTime() {
        return this.abStartTime;
    }

    public void setAbStartTime(int abStartTime) {
        this.abStartTime = abStartTime;
    }
    public int getAbEndTime() {
        return this.abEndTime;
    }

    public void setAbEndTime(int abEndTime) {
        this.abEndTime = abEndTime;
    }

    public String getSubtitlePath() {
        return this.subtitlePath;
    }

    public void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }
    public String getTrackPath() {
        return this.trackPath;
    }

    public void setTrackPath(String trackPath) {
        this.trackPath = trackPath;
    }
    public boolean isBSingleRepeat() {
        return this.bSingleRepeat;
    }
    public void setBSingleRepeat(boolean bSingleRepeat) {
      this.bSingleRepeat = bSingleRepeat;
    }
    public boolean isBOpenBackground() {
        return this.bOpenBackground;
    }
    public void setBOpenBackground(boolean bOpenBackground) {
        this.bOpenBackground = bOpenBackground;
    }
    public String getSubtitleName() {
        return this.subtitleName;
    }
    public void setSubtitleName(String subtitleName) {
        this.subtitleName = subtitleName;
    }
    public String getTrackName() {
        return this.trackName;
    }
    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }
}
