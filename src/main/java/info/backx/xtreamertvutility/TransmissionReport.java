package info.backx.xtreamertvutility;

import java.util.List;

/**
 * Root class containing some information related to the interpretation of a Transmission DaemonReport
 */
public class TransmissionReport {

    /**
     * success and message describe the whole report, and data holds the parsed entries.
     */
    boolean success;
    String message;
    List<TransmissionData> data;

}
