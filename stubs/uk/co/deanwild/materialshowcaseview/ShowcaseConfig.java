// Replacement for the MaterialShowcaseView library's config (no registry here serves it): the delay before each item.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
	long delay;

	public void setDelay(long delay) {
		this.delay = delay;
	}
}
