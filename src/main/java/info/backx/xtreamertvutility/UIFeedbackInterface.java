/*
 * Declares a callback taking progress lines, each flagged whether last.
 */
package info.backx.xtreamertvutility;

public interface UIFeedbackInterface {

    public void publish(String progress_line, boolean last_line);

    public void StopMe();

}
