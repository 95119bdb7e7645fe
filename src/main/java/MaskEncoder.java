/**
 * A* path search over the canvas's half-resolution collision grid (GameCanvas.collisionMap: one
 * byte per 2x2 block of tiles, row-major, 0 open and -1 blocked). A found path is a list of packed
 * cells, y * width + x, stored from the goal (entry 0) back to the start (the last entry); callers
 * walk it from the second-to-last entry down to 0 and unpack it with indexToX/indexToY.
 */
final class MaskEncoder
{
	private int width;
	private int height;
	/** The grid itself, not a copy: the canvas keeps writing blocked cells into it after build. */
	private byte[] map;
	private int straightCost;
	private int diagonalCost;
	/** The one grid value a walker may enter. */
	private int openValue;
	/** 8 allows diagonal steps, 4 only the straight ones. */
	private int directions;

	private short[] path;
	private int pathLength;

	private int[] cost;
	private short[] parent;
	/** Per cell: 0 unseen, 1 queued, 2 settled. */
	private byte[] state;
	/** Binary heap of queued cells, ordered by estimate. */
	private short[] heap;
	private int[] heapKey;
	private int heapSize;

	private static final int[] STEP_X = {1, -1, 0, 0, 1, 1, -1, -1};
	private static final int[] STEP_Y = {0, 0, 1, -1, 1, -1, 1, -1};

	void build(int width, int height, byte[] map, int straightCost, int diagonalCost, int openValue, int directions)
	{
		this.width = width;
		this.height = height;
		this.map = map;
		this.straightCost = straightCost;
		this.diagonalCost = diagonalCost;
		this.openValue = openValue;
		this.directions = directions;
		int cells = width * height;
		this.path = new short[cells];
		this.pathLength = 0;
		this.cost = new int[cells];
		this.parent = new short[cells];
		this.state = new byte[cells];
		// A cell is queued again each time its cost drops, at most once per neighbour.
		this.heap = new short[cells * directions + 1];
		this.heapKey = new int[cells * directions + 1];
	}

	/**
	 * Searches from (startX, startY) to (goalX, goalY). The start may itself be blocked (the
	 * walker's own cell is marked taken). When the goal cannot be entered, any open cell within
	 * range cells of it (both axes) ends the search instead. With no way there the path is empty.
	 */
	void findPath(int startX, int startY, int range, int goalX, int goalY)
	{
		this.pathLength = 0;
		int reach = this.isOpen(goalX, goalY) ? 0 : range;
		for(int i = 0; i < this.state.length; i++)
		{
			this.state[i] = 0;
		}
		this.heapSize = 0;
		int start = startY * this.width + startX;
		this.cost[start] = 0;
		this.parent[start] = -1;
		this.state[start] = 1;
		this.push(start, this.estimate(startX, startY, goalX, goalY, reach));
		while(this.heapSize > 0)
		{
			int cell = this.pop();
			if(this.state[cell] == 2)
			{
				continue;
			}
			this.state[cell] = 2;
			int cx = cell % this.width;
			int cy = cell / this.width;
			if(Math.abs(cx - goalX) <= reach && Math.abs(cy - goalY) <= reach)
			{
				for(int at = cell; at != -1; at = this.parent[at])
				{
					this.path[this.pathLength++] = (short) at;
				}
				return;
			}
			for(int d = 0; d < this.directions; d++)
			{
				int nx = cx + STEP_X[d];
				int ny = cy + STEP_Y[d];
				if(!this.isOpen(nx, ny))
				{
					continue;
				}
				int stepCost = this.straightCost;
				if(d >= 4)
				{
					// No cutting between two blocks across a blocked corner.
					if(!this.isOpen(nx, cy) || !this.isOpen(cx, ny))
					{
						continue;
					}
					stepCost = this.diagonalCost;
				}
				int next = ny * this.width + nx;
				int newCost = this.cost[cell] + stepCost;
				if(this.state[next] == 2 || this.state[next] == 1 && newCost >= this.cost[next])
				{
					continue;
				}
				this.cost[next] = newCost;
				this.parent[next] = (short) cell;
				this.state[next] = 1;
				this.push(next, newCost + this.estimate(nx, ny, goalX, goalY, reach));
			}
		}
	}

	short[] getPath()
	{
		return this.path;
	}

	int getPathLength()
	{
		return this.pathLength;
	}

	private boolean isOpen(int x, int y)
	{
		return x >= 0 && x < this.width && y >= 0 && y < this.height && this.map[y * this.width + x] == this.openValue;
	}

	/** Cheapest cost from (x, y) to within reach of the goal, with diagonal steps where allowed. */
	private int estimate(int x, int y, int goalX, int goalY, int reach)
	{
		int dx = Math.max(Math.abs(x - goalX) - reach, 0);
		int dy = Math.max(Math.abs(y - goalY) - reach, 0);
		if(this.directions < 8)
		{
			return (dx + dy) * this.straightCost;
		}
		int diagonal = Math.min(dx, dy);
		return diagonal * this.diagonalCost + (Math.max(dx, dy) - diagonal) * this.straightCost;
	}

	private void push(int cell, int key)
	{
		int i = this.heapSize++;
		while(i > 0)
		{
			int up = (i - 1) >> 1;
			if(this.heapKey[up] <= key)
			{
				break;
			}
			this.heap[i] = this.heap[up];
			this.heapKey[i] = this.heapKey[up];
			i = up;
		}
		this.heap[i] = (short) cell;
		this.heapKey[i] = key;
	}

	private int pop()
	{
		int top = this.heap[0];
		int last = --this.heapSize;
		int cell = this.heap[last];
		int key = this.heapKey[last];
		int i = 0;
		while(true)
		{
			int child = (i << 1) + 1;
			if(child >= last)
			{
				break;
			}
			if(child + 1 < last && this.heapKey[child + 1] < this.heapKey[child])
			{
				child++;
			}
			if(this.heapKey[child] >= key)
			{
				break;
			}
			this.heap[i] = this.heap[child];
			this.heapKey[i] = this.heapKey[child];
			i = child;
		}
		this.heap[i] = (short) cell;
		this.heapKey[i] = key;
		return top;
	}
}
