package javax.realtime;

/**
 * MarkAndSweepCollector
 * Garbage collector type built on JamaicaGC.
 *
 */
class MarkAndSweepCollector extends JamaicaGC {
	/**
	 * Nothing to set up beyond the superclass.
	 */
	public MarkAndSweepCollector(){
	}

	// redundant: override to make public
	public RelativeTime getPreemptionLatency(){
		// Returns the superclass value unchanged.
		return super.getPreemptionLatency();
	}
}
