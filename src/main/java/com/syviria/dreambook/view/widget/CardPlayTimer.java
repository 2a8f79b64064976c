package com.syviria.dreambook.view.widget;

import android.os.Handler;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;

/**
 * Drives the listen and look cards until the child answers: after the tracked card's audio ends it
 * plays the card type's prompt, after the prompt the card's audio again, each after a short
 * pause. An answer cancels the timer; a wrong answer starts again from the card's audio.
 */
public class CardPlayTimer {

	private static final long PAUSE = 2000;

	private final FlashCardsActivity activity;
	private final Handler handler = new Handler();
	private Audio audio;
	/** whether the prompt, rather than the card's audio, was played last */
	private boolean promptPlayed = false;

	private final Runnable playPrompt = new Runnable() {
		@Override
		public void run() {
			promptPlayed = true;
			activity.playAudio(activity.getCardType() == MXRConstant.CARD_TYPE.LOOK
					? R.raw.card_look : R.raw.card_listen);
		}
	};

	private final Runnable playCard = new Runnable() {
		@Override
		public void run() {
			promptPlayed = false;
			if (audio != null) {
				activity.playAudio(audio);
			}
		}
	};

	public CardPlayTimer(FlashCardsActivity activity, Audio audio) {
		this.activity = activity;
		this.audio = audio;
	}

	public Audio getAudio() {
		return audio;
	}

	/**
	 * Takes a newly tracked card's audio; ended is true when that audio has already played to its
	 * end, so the prompt follows.
	 */
	public void start(Audio audio, boolean ended) {
		cancelTimer();
		this.audio = audio;
		promptPlayed = false;
		if (ended) {
			handler.postDelayed(playPrompt, PAUSE);
		}
	}

	/** The card's audio ended for the first time: the prompt follows. */
	public void replay() {
		cancelTimer();
		promptPlayed = false;
		handler.postDelayed(playPrompt, PAUSE);
	}

	/** The card's audio or the prompt ended: the other one follows. */
	public void next() {
		cancelTimer();
		handler.postDelayed(promptPlayed ? playCard : playPrompt, PAUSE);
	}

	/** Plays the card's audio again at once. */
	public void resetToFront() {
		cancelTimer();
		handler.post(playCard);
	}

	public void cancelTimer() {
		handler.removeCallbacks(playPrompt);
		handler.removeCallbacks(playCard);
	}

	public void clear() {
		audio = null;
	}
}
