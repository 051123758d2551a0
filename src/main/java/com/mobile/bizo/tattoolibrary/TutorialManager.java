package com.mobile.bizo.tattoolibrary;

/**
 * Names the parts of the editor tutorial; EffectFragment.startTutorial is told which part is due.
 */
public class TutorialManager {
	/**
	 * EDITOR is the only value, so every tutorial part asked for is the editor one.
	 */
	public enum TutorialPart {
		EDITOR
	}
}
