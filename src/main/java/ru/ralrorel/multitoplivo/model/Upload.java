/*
 * Record of one message queued for upload to a station, with its status, attempt count and the
 * message as JSON and as text.
 */
package ru.ralrorel.multitoplivo.model;

public class Upload {
    /**
     * Not set by either constructor, so it stays 0 until setId is called.
     */
    private long id;
    private long date;
    private int category;
    private int status;
    private String stationId;
    private String msgJson;
    private String msgString;
    /**
     * Counts failed attempts; it rises only through attemptFailed.
     */
    private int attemps;

    /**
     * New uploads start with zero attempts.
     */
    public Upload(long date, int category, int status, String stationId, String msgJson, String msgString) {
        this(date, category, status, stationId, msgJson, msgString, 0);
    }

    public Upload(long date, int category, int status, String stationId, String msgJson, String msgString, int attemps) {
        this.date = date;
        this.category = category;
        this.status = status;
        this.stationId = stationId;
        this.msgJson = msgJson;
        this.msgString = msgString;
        this.attemps = attemps;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getDate() { return date; }

    public int getCategory() { return category; }

    public int getStatus() { return status; }

    public String getStationId() { return stationId; }

    public String getMsgJson() { return msgJson; }

    public String getMsgString() { return msgString; }

    public int getAttempts() { return attemps; }

    public void attemptFailed() { attemps++; }

    public void setSuccess() { status = Status.SUCCESS; }
    public void setFailed() { status = Status.FAILED; }

    /**
     * Writes FAILED, the same status setFailed writes.
     */
    public void setWrongItem() { status = Status.FAILED; }

    /**
     * Status codes: PENDING = 1, FAILED = 2, SUCCESS = 3.
     */
    public interface Status{
        int PENDING = 1;
        int FAILED = 2;
        int SUCCESS = 3;
    }

    @Override
    public String toString() {
        return "Upload{" +
                "id=" + id +
                ", date=" + date +
                ", category=" + category +
                ", status=" + status +
                ", stationId='" + stationId + '\'' +
                ", msgJson='" + msgJson + '\'' +
                ", msgString='" + msgString + '\'' +
                ", attemps=" + attemps +
                '}';
    }
}
