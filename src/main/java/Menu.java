import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of a Sprite: the sprite, its current animation, step and timer, a palette
 * variant and a screen position. The canvas's bubbles, cursors, arrows and panels use it, and so do
 * a Unit's parts. update(int) moves the timer on by a frame delta, draw() paints the current step
 * at (x, y), and advance() does both with the canvas's frame delta.
 */
final class Menu
{
	/** Screen position, in the canvas's 320x240 logical coordinates. */
	int x;
	int y;

	/** The sprite the animations come from (GameCanvas reads it directly, a Unit through getSprite). */
	Sprite sprite;
	/** Current animation, -1 for none (nothing is drawn). */
	private int animation = -1;
	/** Current step of the animation, -1 for none. */
	private int step = -1;
	/** Milliseconds spent in the current step. */
	private int time;
	/** Plays still to go, counting the current one; negative loops for ever. */
	private int loops;
	private boolean done = true;
	/** Palette variant to draw with, -1 for the sprite's own. */
	private int variant = -1;
	/** Milliseconds the current step is still held before the timer runs; -1 holds it for good. */
	private int delay;

	Menu()
	{
	}

	Menu(Sprite sprite, int x, int y)
	{
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	static void onPause()
	{
		// The animations keep no clock of their own: every step is driven by the frame delta the
		// canvas hands in (clamped there to 1000 ms), so a pause leaves nothing to stop or reset.
	}

	void attach(Sprite sprite)
	{
		this.sprite = sprite;
	}

	Sprite getSprite()
	{
		return this.sprite;
	}

	/**
	 * Starts animation at its first step, played loops times (negative: for ever); -1 hides it.
	 * Asking again for the animation that is still playing leaves it running, since callers set
	 * the animation every frame.
	 */
	void setAnimation(int animation, int loops)
	{
		if(animation == this.animation && !this.done)
		{
			return;
		}
		this.animation = animation;
		this.loops = loops;
		this.time = 0;
		this.delay = 0;
		if(animation < 0)
		{
			this.step = -1;
			this.done = true;
		}
		else
		{
			this.step = 0;
			this.done = false;
		}
	}

	int getAnimation()
	{
		return this.animation;
	}

	int getStep()
	{
		return this.step;
	}

	/** The sprite frame the current step shows, or -1 when no animation plays. */
	int getFrame()
	{
		if(this.animation < 0 || this.sprite == null)
		{
			return -1;
		}
		return this.sprite.getFrameIndex(this.animation, this.step);
	}

	boolean isDone()
	{
		return this.done;
	}

	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	int getVariant()
	{
		return this.variant;
	}

	void setVariant(int variant)
	{
		this.variant = variant;
	}

	/** Holds the current step until the next setAnimation. */
	void hold()
	{
		this.delay = -1;
	}

	/** Holds the current step for the given milliseconds before the timer runs again. */
	void holdFor(int millis)
	{
		this.delay = millis;
	}

	/**
	 * Moves the timer on by delta milliseconds, the way the canvas times its layout animations: a
	 * step lasts its duration times GameCanvas.frameTicks, and the timer restarts at 0 on each
	 * step. After the last step the animation starts over, or stops on that step once its plays
	 * are used up.
	 */
	void update(int delta)
	{
		if(this.done || this.sprite == null)
		{
			return;
		}
		if(this.delay != 0)
		{
			if(this.delay > 0 && (this.delay -= delta) < 0)
			{
				this.delay = 0;
			}
			return;
		}
		this.time += delta;
		if(this.time < this.sprite.getFrameDuration(this.animation, this.step) * GameCanvas.frameTicks)
		{
			return;
		}
		this.time = 0;
		if(this.step + 1 < this.sprite.getStepCount(this.animation))
		{
			this.step++;
		}
		else if(this.loops < 0 || --this.loops > 0)
		{
			this.step = 0;
		}
		else
		{
			this.done = true;
		}
	}

	/** Draws the current step at (x, y) with the step's flip and offset, in this part's variant. */
	void draw()
	{
		if(this.animation < 0 || this.sprite == null)
		{
			return;
		}
		Graphics g = GameCanvas.graphics;
		int anim = this.animation;
		int at = this.step;
		int oldVariant = this.sprite.getVariant();
		if(this.variant >= 0)
		{
			this.sprite.setVariant(this.variant);
		}
		this.sprite.drawFrame(g, this.sprite.getFrameIndex(anim, at), this.x + this.sprite.offsetX(anim, at),
				this.y + this.sprite.offsetY(anim, at), this.sprite.getFlip(anim, at));
		if(this.variant >= 0)
		{
			this.sprite.setVariant(oldVariant);
		}
	}

	/** Draws the current step, then moves the timer on by the canvas's frame delta. */
	void advance()
	{
		this.draw();
		this.update(GameCanvas.frameMillis);
	}
}
