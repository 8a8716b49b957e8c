/**
 * Picks one step per call for an agent on a grid Level, either escaping a blast's reach by a
 * breadth-first search or heading toward the target Agent.
 */
public class PathFinder {
	protected Level map;
	/**
	 * Per cell, the stamp of the search that last visited it; bumping stamp starts a new search
	 * without clearing the array.
	 */
	protected int[] visitStamp;
	protected Agent target;
	protected RandomSource rng;
	/**
	 * Reusable search nodes; poolSize counts those handed out in the current search and resets to
	 * 0 each search.
	 */
	protected Node[] nodePool;
	/**
	 * Live search fronts; a blocked front's slot is set to null rather than removed, so openCount
	 * only grows during a search.
	 */
	protected Node[] openList;
	protected int poolSize;
	protected int openCount;
	protected int stamp;
	/**
	 * Number of non-null fronts in openList; 0 means the escape search has run out of cells.
	 */
	protected int pendingCount;

	public PathFinder(Level level, Agent agent) {
		this.map = level;
		this.target = agent;
		this.visitStamp = new int[level.columns * level.rows];
		this.nodePool = new Node[10];
		for (int i = 0; i < this.nodePool.length; i++)
			this.nodePool[i] = new Node();
		this.openList = new Node[this.nodePool.length];
		this.rng = new RandomSource();
	}

	public void chooseMove(Agent agent, Move move) {
		move.pressedFire = false;
		move.pressedUp = false;
		move.pressedLeft = false;
		move.pressedRight = false;
		move.pressedDown = false;

		int x = agent.tileX;
		int y = agent.tileY;
		// Row-major index: with 15 columns, tile (3, 2) gives 3 + 2 * 15 = 33.
		int cellIndex = x + y * this.map.columns;
		if (this.map.blastReach[cellIndex] > 0) {
			// In a blast's reach: search outward for the nearest cell out of reach
			this.poolSize = 0;
			this.openCount = 0;
			this.stamp++;
			this.pendingCount = 0;
			// Seeds one front per direction; each seed is its own parent, so every later branch
			// carries the first step that led to it.
			addNode(x, y, 0, 1, null);
			addNode(x, y, 0, -1, null);
			addNode(x, y, 1, 0, null);
			addNode(x, y, -1, 0, null);
			// At most 32 rounds; if no cell out of reach is found, the move is left with no flags
			// set.
			for (int i = 0; i < 32; i++) {
				Node node = nextOpenNode();
				if (this.pendingCount == 0) return;
				if (node != null) {
					// node is a first-step seed, so its direction is the step to take now.
					move.pressedLeft = (node.dx == -1);
					move.pressedRight = (node.dx == 1);
					move.pressedUp = (node.dy == -1);
					move.pressedDown = (node.dy == 1);
					return;
				}
			}
			return;
		} else if ((RandomSource.next() & 0xFF) < 128) {
			switch (agent.direction) {
			case 0:
				chooseRandomMove(move);
				break;
			case 1:
				move.pressedRight = true;
				break;
			case 4:
				move.pressedUp = true;
				break;
			case 2:
				move.pressedDown = true;
				break;
			case 3:
				move.pressedLeft = true;
				break;
			}
		} else if ((RandomSource.next() & 0xFF) < 200) {
			int distance = this.target.tileX - agent.tileX;
			if ((distance < 0) && (this.map.cells[(cellIndex - 1)] == 0)) {
				move.pressedLeft = true;
			} else if ((distance > 0) && (this.map.cells[(cellIndex + 1)] == 0)) {
				move.pressedRight = true;
			} else {
				distance = this.target.tileY - agent.tileY;
				if ((distance < 0) && (this.map.cells[(cellIndex - this.map.columns)] == 0)) {
					move.pressedUp = true;
				} else if ((distance > 0) && (this.map.cells[(cellIndex + this.map.columns)] == 0)) {
					move.pressedDown = true;
				} else {
					chooseRandomMove(move);
				}
			}
		} else {
			// Otherwise the same chase, vertical first.
			int distance = this.target.tileY - agent.tileY;
			if ((distance < 0) && (this.map.cells[(cellIndex - this.map.columns)] == 0)) {
				move.pressedUp = true;
			} else if ((distance > 0) && (this.map.cells[(cellIndex + this.map.columns)] == 0)) {
				move.pressedDown = true;
			} else {
				distance = this.target.tileX - agent.tileX;
				if ((distance < 0) && (this.map.cells[(cellIndex - 1)] == 0)) {
					move.pressedLeft = true;
				} else if ((distance > 0) && (this.map.cells[(cellIndex + 1)] == 0)) {
					move.pressedRight = true;
				} else {
					chooseRandomMove(move);
				}
			}
		}

		// Out of reach, a chosen step into a blast's reach is cancelled; only one flag is set, so
		// one check suffices.
		if (this.map.blastReach[cellIndex] == 0) {
			if (move.pressedUp && (this.map.blastReach[(cellIndex - this.map.columns)] > 0)) {
				move.pressedUp = false;
			} else if (move.pressedDown && (this.map.blastReach[(cellIndex + this.map.columns)] > 0)) {
				move.pressedDown = false;
			} else if (move.pressedRight && (this.map.blastReach[(cellIndex + 1)] > 0)) {
				move.pressedRight = false;
			} else if (move.pressedLeft && (this.map.blastReach[(cellIndex - 1)] > 0)) {
				move.pressedLeft = false;
			}
		}
		// A bomb decision overrides the chosen step, because layBomb clears every direction.
		if (agent.bombsLaid < agent.bombLimit) {
			int distance;
			// Same column, on an even row: with target tileY 7, agent tileY 4 and blastRange 3,
			// distance is 3, which is within both limits, so a bomb is laid.
			if (this.target.tileX == agent.tileX) {
				if (agent.tileY % 2 == 0) {
					distance = this.target.tileY - agent.tileY;
					if (distance < 0)
						distance = -distance;
					if ((distance <= agent.blastRange) && (distance <= 5)) {
						layBomb(cellIndex, move);
						return;
					}
				}
			} else if ((this.target.tileY == agent.tileY) && (agent.tileX % 2 == 0)) {
				distance = this.target.tileX - agent.tileX;
				if (distance < 0)
					distance = -distance;
				if ((distance <= agent.blastRange) && (distance <= 5)) {
					layBomb(cellIndex, move);
					return;
				}
			}
			// Only values 0 to 128 (129 of 256) go on to the neighbour check below.
			if ((RandomSource.next() & 0xFF) > 128)
				return;
			// Lays a bomb when any of the four neighbouring cells holds 192.
			if (this.map.cells[(cellIndex - 1)] == 192) {
				layBomb(cellIndex, move);
			} else if (this.map.cells[(cellIndex + 1)] == 192) {
				layBomb(cellIndex, move);
			} else if (this.map.cells[(cellIndex - this.map.columns)] == 192) {
				layBomb(cellIndex, move);
			} else if (this.map.cells[(cellIndex + this.map.columns)] == 192) {
				layBomb(cellIndex, move);
			}
		}
	}

	/**
	 * The low two bits pick one of four directions, without checking the cells.
	 */
	protected void chooseRandomMove(Move move) {
		switch (RandomSource.next() & 0x3) {
		case 0:
			move.pressedUp = true;
			break;
		case 1:
			move.pressedDown = true;
			break;
		case 2:
			move.pressedLeft = true;
			break;
		case 3:
			move.pressedRight = true;
		}
	}

	/**
	 * Clears every direction and sets pressedFire; blockIndex is not read.
	 */
	protected void layBomb(int blockIndex, Move move) {
		move.pressedUp = false;
		move.pressedDown = false;
		move.pressedLeft = false;
		move.pressedRight = false;
		move.pressedFire = true;
	}

	// Advances every open node one step; returns the first step of a path that reached a cell out of reach
	protected Node nextOpenNode() {
		// Runs backwards from the count at entry, so nodes that addNode appends during this pass
		// are not advanced until the next call.
		for (int i = this.openCount - 1; i >= 0; i--) {
			Node node = this.openList[i];
			if (node != null) {
				int cellIndex = node.x + node.y * this.map.columns;
				// A front standing on a cell out of reach ends the search; its parent is the first
				// step toward it.
				if (this.map.blastReach[cellIndex] == 0) {
					return node.parent;
				}
				// Branches in every direction but the node's own, which the node keeps following
				// itself; addNode drops branches into non-empty or already visited cells.
				if (node.dx != -1)
					addNode(node.x, node.y, -1, 0, node.parent);
				if (node.dx != 1)
					addNode(node.x, node.y, 1, 0, node.parent);
				if (node.dy != 1)
					addNode(node.x, node.y, 0, 1, node.parent);
				if (node.dy != -1)
					addNode(node.x, node.y, 0, -1, node.parent);
				// Marks the cell before leaving it so that no other front or branch enters it
				// again in this search.
				this.visitStamp[cellIndex] = this.stamp;
				node.x += node.dx;
				node.y += node.dy;
				cellIndex = node.x + node.y * this.map.columns;
				// A front that steps into a non-empty or visited cell is retired; openCount stays
				// the same, and pendingCount tracks what is left.
				if ((this.map.cells[cellIndex] != 0)
						|| (this.visitStamp[cellIndex] == this.stamp)) {
					this.openList[i] = null;
					this.pendingCount -= 1;
				}
			}
		}
		return null;
	}

	protected void addNode(int x, int y, int dx, int dy, Node parent) {
		int cellIndex = x + dx + (y + dy) * this.map.columns;
		if ((this.map.cells[cellIndex] != 0)
				|| (this.visitStamp[cellIndex] == this.stamp)) {
			return;
		}
		// The pool doubles when it runs out, so a search can use more than 10 nodes.
		if (this.poolSize >= this.nodePool.length)
			this.nodePool = growPool(this.nodePool);
		Node node = this.nodePool[(this.poolSize++)];
		node.x = (x + dx);
		node.y = (y + dy);
		node.dx = dx;
		node.dy = dy;
		// A seed node points to itself, so its branches inherit it as their first step.
		if (parent == null)
			parent = node;
		node.parent = parent;
		if (this.openCount >= this.openList.length)
			this.openList = growPool(this.openList);
		this.openList[(this.openCount++)] = node;
		this.pendingCount += 1;
	}

	/**
	 * Returns an array twice as long, for example 10 to 20, with existing entries kept and new
	 * slots filled with fresh nodes.
	 */
	protected Node[] growPool(Node[] src) {
		Node[] dst = new Node[src.length * 2];
		for (int i = 0; i < dst.length; i++) {
			if (i < src.length)
				dst[i] = src[i];
			else {
				dst[i] = new Node();
			}
		}
		return dst;
	}

	/**
	 * A search front: current cell, direction of travel, and the seed node whose step began its
	 * path.
	 */
	private class Node {
		public Node parent;
		public int x, y, dx, dy;
	}
}
