/*
 * Data holder for one row shown by TransmissionAdapter, with package-visible fields.
 */
package info.backx.xtreamertvutility;

public class TransmissionData {
	
	String  		name;
	double  		eta;
	boolean 		isFinished;
	int 			id;
	double 			percentDone;
	int 			rateDownload;
	int 			rateUpload;
	int				wanted;
	int				priority;
	int				status;
	long			totalSize;
	long			bytesCompleted;
	String			hashString;
	
	/**
	 * Widens the int eta and totalsize; wanted, priority, status, bytesCompleted and hashString
	 * keep their default values.
	 */
	public TransmissionData(String name, int eta, boolean isFinished, int id, double percentDone, int rateDownload, int rateUpload, int totalsize) {
		super();
		this.name 			= name;
		this.eta 			= eta;
		this.isFinished 	= isFinished;
		this.id 			= id;
		this.percentDone 	= percentDone;
		this.rateDownload 	= rateDownload;
		this.rateUpload		= rateUpload;
		this.totalSize		= totalsize;
	}
	
	public TransmissionData() {
		super();
	}
	
}
