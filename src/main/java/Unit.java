/**
 * Represents one entity on the map, with type selecting its behaviour: 1 keeps other units' data
 * in FrameTable rows, 2 idles and wanders through a SpriteSlot, 3 advances BuildState progress, 4
 * walks a found path through MoveState, 6 runs a timed AttackState cycle, and 7, 8 and 9 draw
 * mostly fixed sprites. create, createSimple and createFromData put each unit in GameCanvas.units
 * at the index they return, which becomes tableIndex. Pixel and tile positions are converted
 * through GameCanvas scratch fields (targetX/targetY, projX/projY), so each result must be read
 * straight away. Each frame the canvas lays out and updates the parts, advance moves the timers
 * and draw renders; hit tests share the static scratchBox and test it against the touch point.
 */
final class Unit {
	public byte type;
	public int kind;
	public int tableIndex;
	public int y;
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public int width = 1;
	public int height = 1;
	/**
	 * Animated sprite parts. How many there are and which slots are filled depends on type and
	 * kind: type 1 leaves part 0 null, and several kinds leave the whole array null.
	 */
	Menu[] parts = null;
	/**
	 * Whether the unit counts as placed on the map; the constructors and create set it by type,
	 * record and area.
	 */
	boolean onMap;
	/**
	 * -1 by default and restored from saved records for types 2 and 6. Mode 1 makes advance pick
	 * random idle stages for type 2 and random cycle states for type 6 instead of timed
	 * progression.
	 */
	public int mode = -1;
	public byte flags = 1;
	/**
	 * Bit flags: bit 0 (value 1) frozen, bit 1 (value 2) cleared by incrementGrade, bit 2 (value
	 * 4) set by markShown, bit 3 (value 8) waiting. setState and restoreUnit replace the whole
	 * value.
	 */
	public int state;
	public int questIndex = -1;
	public String label;
	public int subKind;
	/**
	 * Type 8 animates through part 0 when this is 0 or more; otherwise staticFrame of sheet
	 * subKind is drawn directly. Type 7 sets -1.
	 */
	private int animIndex;
	private int staticFrame;
	private int anchorMode = -1;
	/**
	 * Exists only for saved type 3 and 6 records whose index 16 is above 0. isHealthActive returns
	 * false without it, and the other health methods expect it to exist.
	 */
	private HealthBar healthBar;
	/**
	 * Shared by all units: resetHealth sets it to 0, a new alert in tickPest adds one, and a
	 * knockout or setHealthState(2) removes one. tickPest starts no new alert while it is 4 or
	 * more.
	 */
	private static int activePests;
	/**
	 * Shared scratch box (left, top, right, bottom) that boxFor and transformBox return; every
	 * such call overwrites the previous result, for every unit.
	 */
	private static int[] scratchBox = new int[4];
	MoveState moveState;
	BuildState buildState;
	SpriteSlot slot;
	/**
	 * Indices of units waiting to be harvested, appended at queueTail by queueUnit and read from
	 * queueHead by the subKind 86 unit in advance. No more than 100 indices can be queued before
	 * the queue next empties and resets.
	 */
	private static short[] queue = new short[100];
	private static int queueHead = 0;
	private static int queueTail = 0;
	/**
	 * Counts advance calls of the subKind 86 unit so that only every fourth call dequeues.
	 */
	private static int queueTick = 0;
	FrameTable frames;
	AttackState treeCycle;
	DeathState facingState;
	private CorpseState signpost;

	// Positions given here are in pixels; the last parameter only selects this overload.
	private Unit(byte type, int kind, int tableIndex, int y, int pixelX, int pixelY, byte marker) {
		// Each case creates its state object before it sets the fields the helpers read; a type
		// outside the cases leaves every field at its default.
		switch(type) {
		case 1:
			// The table sizes its arrays from frameTotal(), which reads kind, so it is built
			// after kind is set.
			this.type = type;
			this.kind = kind;
			this.frames = new FrameTable(this);
			this.tableIndex = tableIndex;
			this.y = y;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.frames.countChanged = true;
			this.frames.facing = 7;
			this.onMap = false;
			switch(kind) {
			case 3:
				// Only kinds 3 and 7 get parts, in slots 1 and 2 with part 0 left null; other type
				// 1 kinds keep parts null.
				this.setPrepared();
				break;
			case 7:
				this.setFinished();
				break;
			default:
				break;
			}

			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			// placeAtPixel snaps to a tile and re-projects, so pixelX/pixelY end at the tile's
			// anchor rather than at the values passed in. Size and anchor mode must already be set
			// because the projection reads them.
			this.placeAtPixel(this.pixelX, this.pixelY);
			this.layoutFrames();
			break;
		case 2:
			this.slot = new SpriteSlot(this);
			this.type = type;
			this.kind = kind;
			this.slot.level = 1;
			this.slot.timestamp = 0L;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.tableIndex = tableIndex;
			this.y = 0;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.slot.action = 2;
			// The parts are built before placement and layout, which position them.
			this.initParts();
			this.placeAtPixel(this.pixelX, this.pixelY);
			this.layoutAnimal();
			this.slot.prevAction = 2;
			this.slot.direction = -1;
			this.slot.limit = 6;
			this.slot.initialLimit = this.slot.limit;
			this.markShown(true);
			this.setAutoFlag(true);
			// Only kind 12 gets a stats array; resetStats checks for null.
			if(this.isTrainee()) {
				this.slot.stats = new int[4];
				this.resetStats();
			}
			break;
		case 3:
			this.buildState = new BuildState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.buildState.unitType = -1;
			this.buildState.stepTime = -1;
			this.buildState.finishTime = -1;
			this.buildState.timer = 0L;
			this.buildState.elapsed = 0;
			this.buildState.stage = -1;
			this.buildState.progress = 0;
			this.parts = new Menu[4];
			this.initPart(GameCanvas.sprites[11], 0);
			this.setAnim(0, 1, -1);
			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			this.placeAtPixel(pixelX, pixelY);
			this.layoutPlot();
			break;
		case 4:
			this.moveState = new MoveState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.moveState.step = -1;
			this.initMove();
			break;
		case 6:
			this.treeCycle = new AttackState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.treeCycle.timer = 0;
			this.resetCycle();
			this.parts = new Menu[3];
			this.initPart(GameCanvas.sprites[treeSprite(this.kind)], 0);
			this.initPart(GameCanvas.sprites[8], 1);
			this.showCycleState(this.treeCycle.state);
			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			this.placeAtPixel(pixelX, pixelY);
			// In area 1 the unit is not marked on the map and onMap stays false.
			if(GameCanvas.currentArea == 1) {
				this.onMap = false;
			} else {
				this.onMap = true;
				GameCanvas.markFootprint(this);
			}

			this.layoutTree();
			// The cycle times come from the kind's treeTable row and must be loaded before advance
			// runs the cycle.
			this.loadCycleTimes();
			break;
		case 7:
			this.facingState = new DeathState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.facingState.side = 7;
			this.parts = new Menu[1];
			this.animIndex = -1;
			// Type 7 does not use the kind tables: it is always 1 by 4 with anchor mode 2, which
			// projects a single tile.
			this.width = 1;
			this.height = 4;
			this.anchorMode = 2;
			this.placeAtPixel(pixelX, pixelY);
			break;
		case 9:
			this.signpost = new CorpseState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.onMap = false;
			this.parts = new Menu[1];
			this.initPart(GameCanvas.sprites[88], 0);
			this.setAnim(0, this.signpostAnim(this.kind), -1);
			this.placeAtPixel(this.pixelX, this.pixelY);
			GameCanvas.markFootprint(this);
			this.layoutSignpost();
			break;
		default:
			break;
		}
	}

	// Positions given here are tile coordinates.
	private Unit(byte type, int kind, int tableIndex, int y, int tileX, int tileY) {
		switch(type) {
		case 1:
			this.type = type;
			this.kind = kind;
			this.frames = new FrameTable(this);
			this.tableIndex = tableIndex;
			this.y = y;
			this.tileX = tileX;
			this.tileY = tileY;
			this.frames.facing = 7;
			this.onMap = false;
			this.frames.countChanged = true;
			switch(kind) {
			case 3:
				this.setPrepared();
				break;
			case 7:
				this.setFinished();
				break;
			default:
				break;
			}

			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			if(this.anchorMode == 1) {
				this.projectFootprint();
			} else {
				GameCanvas.projectTile(this.tileX, this.tileY);
			}

			// Both projections leave their result in GameCanvas.projX/projY, which is read
			// straight away.
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			this.layoutFrames();
			break;
		case 2:
			this.slot = new SpriteSlot(this);
			this.type = type;
			this.kind = kind;
			this.slot.level = 1;
			this.slot.timestamp = 0L;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.tableIndex = tableIndex;
			this.y = 0;
			this.tileX = tileX;
			this.tileY = tileY;
			this.slot.action = 2;
			this.initParts();
			this.projectFootprint();
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			this.layoutAnimal();
			this.slot.prevAction = 2;
			this.slot.direction = -1;
			this.slot.limit = 6;
			this.slot.initialLimit = this.slot.limit;
			this.markShown(true);
			this.setAutoFlag(true);
			if(this.isTrainee()) {
				this.slot.stats = new int[4];
				this.resetStats();
			}
			break;
		case 3:
			this.buildState = new BuildState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.tileX = tileX;
			this.tileY = tileY;
			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			this.projectFootprint();
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			this.buildState.unitType = -1;
			this.buildState.stepTime = -1;
			this.buildState.finishTime = -1;
			this.buildState.timer = 0L;
			this.buildState.elapsed = 0;
			this.buildState.stage = -1;
			this.buildState.progress = 0;
			this.parts = new Menu[4];
			this.initPart(GameCanvas.sprites[11], 0);
			this.setAnim(0, 1, -1);
			this.layoutPlot();
			break;
		case 4:
			this.moveState = new MoveState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.tileX = tileX;
			this.tileY = tileY;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.moveState.step = -1;
			this.onMap = true;
			this.moveState.order = -1;
			switch(this.kind) {
			case 0:
				this.parts = new Menu[2];
				this.initPartAlt(GameCanvas.sprites[6], 0);
				this.initPartAlt(GameCanvas.sprites[6], 1);
				this.setAnim(0, 0, -1);
				break;
			case 30:
				this.parts = new Menu[2];
				this.initPart(GameCanvas.sprites[80], 0);
				this.initPart(GameCanvas.sprites[89], 1);
				this.setAnim(0, 0, -1);
				this.setAnim(1, 1, -1);
				break;
			case 37:
				this.parts = new Menu[2];
				this.initPart(GameCanvas.sprites[97], 0);
				this.initPart(GameCanvas.sprites[89], 1);
				this.setAnim(0, 0, -1);
				this.setAnim(1, 1, -1);
				break;
			case 38:
				this.parts = new Menu[2];
				this.initPart(GameCanvas.sprites[98], 0);
				this.initPart(GameCanvas.sprites[89], 1);
				this.setAnim(0, 0, -1);
				this.setAnim(1, 1, -1);
				break;
			default:
				break;
			}

			// Walkers are projected with projectTileOffset here and in setPositionOf, rather than
			// through placeAt's anchor-mode projection, so both paths agree on where a walker
			// stands.
			GameCanvas.projectTileOffset(this.tileX, this.tileY);
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			GameCanvas.markFootprint(this);
			this.layoutWalker();
			break;
		case 6:
			this.treeCycle = new AttackState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.treeCycle.timer = 0;
			this.onMap = false;
			this.resetCycle();
			this.parts = new Menu[3];
			this.initPart(GameCanvas.sprites[treeSprite(this.kind)], 0);
			this.initPart(GameCanvas.sprites[8], 1);
			this.showCycleState(this.treeCycle.state);
			this.width = initWidth(this.kind);
			this.height = initHeight(this.kind);
			this.anchorMode = initAnchorMode(this.kind);
			this.tileX = tileX;
			this.tileY = tileY;
			this.projectFootprint();
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			this.layoutTree();
			this.loadCycleTimes();
			break;
		case 7:
			this.facingState = new DeathState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.facingState.side = 7;
			this.parts = new Menu[1];
			this.animIndex = -1;
			this.width = 1;
			this.height = 4;
			this.tileX = tileX;
			this.tileY = tileY;
			// width and height are fixed at 1 and 4 just above, so this always takes the else
			// branch, anchorMode 2.
			if(this.width == this.height) {
				this.anchorMode = 1;
				this.projectFootprint();
			} else {
				this.anchorMode = 2;
				GameCanvas.projectTile(this.tileX, this.tileY);
			}

			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			break;
		case 9:
			this.signpost = new CorpseState(this);
			this.type = type;
			this.kind = kind;
			this.tableIndex = tableIndex;
			this.y = y;
			this.tileX = tileX;
			this.tileY = tileY;
			GameCanvas.projectTile(this.tileX, this.tileY);
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			this.width = initWidth(kind);
			this.height = initHeight(kind);
			this.anchorMode = initAnchorMode(kind);
			this.onMap = false;
			this.parts = new Menu[1];
			this.initPart(GameCanvas.sprites[88], 0);
			this.setAnim(0, this.signpostAnim(this.kind), -1);
			GameCanvas.markFootprint(this);
			this.layoutSignpost();
			break;
		default:
			break;
		}
	}

	// Builds a unit from a saved record.
	private Unit(short[] data) {
		// For every type, indexes 1, 2, 3, 5, 6 and 7 hold slot, pixel x, pixel y, y, type and
		// kind. Most types keep width, height and anchor mode at 13 to 15 and type 3 at 12 to 14,
		// and higher indexes hold type-specific values. Tile positions are recomputed from the
		// pixel position by placeAtPixel.
		switch(data[6]) {
		case 1:
			this.type = (byte)data[6];
			this.kind = data[7];
			this.frames = new FrameTable(this);
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.frames.countChanged = true;
			// A type 1 unit restores its facing from index 16 instead of the fixed 7 the other
			// constructors use.
			this.frames.facing = data[16];
			this.onMap = false;
			switch(this.kind) {
			case 3:
				this.setPrepared();
				break;
			case 7:
				this.setFinished();
				break;
			default:
				break;
			}

			this.placeAtPixel(this.pixelX, this.pixelY);
			this.layoutFrames();
			break;
		case 2:
			this.slot = new SpriteSlot(this);
			this.subKind = data[4];
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.slot.level = 1;
			this.slot.timestamp = 0L;
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.mode = data[24];
			// The idle time is stored at index 23 and scaled by 1000; the mode at index 24 decides
			// whether advance uses it.
			this.slot.idleTime = data[23] * 1000;
			this.slot.action = 2;
			this.initParts();
			this.placeAtPixel(this.pixelX, this.pixelY);
			this.layoutAnimal();
			this.slot.prevAction = 2;
			this.slot.direction = -1;
			this.slot.limit = 6;
			this.slot.initialLimit = this.slot.limit;
			this.markShown(true);
			this.setAutoFlag(true);
			if(this.isTrainee()) {
				this.slot.stats = new int[4];
				this.resetStats();
			}
			break;
		case 3:
			this.buildState = new BuildState(this);
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[12];
			this.height = data[13];
			this.anchorMode = data[14];
			// A health bar exists only when index 16 is above 0; its offsets from part 0 are at 17
			// and 18.
			if(data[16] > 0) {
				this.healthBar = new HealthBar(this);
				this.healthBar.offsetX = data[17];
				this.healthBar.offsetY = data[18];
			}

			this.buildState.unitType = -1;
			this.buildState.stepTime = -1;
			this.buildState.finishTime = -1;
			this.buildState.timer = 0L;
			this.buildState.elapsed = 0;
			this.buildState.stage = -1;
			this.buildState.progress = 0;
			this.parts = new Menu[4];
			this.initPart(GameCanvas.sprites[11], 0);
			this.setAnim(0, 1, -1);
			this.placeAtPixel(this.pixelX, this.pixelY);
			this.onMap = true;
			// markPlotTiles needs the tile placeAtPixel has just computed, so it must follow it.
			GameCanvas.markPlotTiles(this.tileX, this.tileY, this.tableIndex);
			this.layoutPlot();
			break;
		case 4:
			this.moveState = new MoveState(this);
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.moveState.step = -1;
			this.initMove();
			break;
		case 6:
			this.treeCycle = new AttackState(this);
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.mode = data[17];
			// Index 16 serves both as the idle time, scaled by 1000, and as the health bar switch;
			// the bar offsets are at 21 and 22.
			this.treeCycle.idleTime = data[16] * 1000;
			if(data[16] > 0) {
				this.healthBar = new HealthBar(this);
				this.healthBar.offsetX = data[21];
				this.healthBar.offsetY = data[22];
			}

			this.resetCycle();
			// The cycle restarts clean and then takes the saved state at index 18; it is paused
			// when index 19 is 0 or mode is 1.
			this.setCycleState(data[18]);
			if(data[19] == 0) {
				this.pauseCycle();
			}

			if(this.mode == 1) {
				this.pauseCycle();
			}

			this.treeCycle.timer = 0;
			this.parts = new Menu[3];
			this.initPart(GameCanvas.sprites[treeSprite(this.kind)], 0);
			this.initPart(GameCanvas.sprites[8], 1);
			this.showCycleState(this.treeCycle.state);
			this.placeAtPixel(this.pixelX, this.pixelY);
			this.onMap = true;
			GameCanvas.markFootprint(this);
			this.layoutTree();
			this.loadCycleTimes();
			break;
		case 7:
			this.facingState = new DeathState(this);
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.facingState.side = data[16];
			this.animIndex = -1;
			this.onMap = true;
			this.parts = new Menu[1];
			this.placeAtPixel(this.pixelX, this.pixelY);
			break;
		case 8:
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			// For type 8, index 9 is the animation (negative for a static frame), 8 the static
			// frame and 4 the sprite sheet.
			this.animIndex = data[9];
			this.staticFrame = data[8];
			this.subKind = data[4];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			// A label is looked up only when index 12 is not -1, with index 11 as the second
			// argument.
			if(data[12] != -1) {
				this.label = GameCanvas.lookupText(data[12], data[11]);
			}

			this.placeAtPixel(this.pixelX, this.pixelY);
			this.onMap = true;
			// An animated type 8 unit gets a part and onMap false; a static one stays onMap and
			// has no parts.
			if(this.animIndex >= 0) {
				this.onMap = false;
				this.parts = new Menu[1];
				this.initPart(GameCanvas.sprites[this.subKind], 0);
				this.setAnim(0, this.animIndex, -1);
				this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			}

			if(data[16] > 0) {
				// This changes the variant of the shared sheet, so every unit that draws from it
				// is affected.
				GameCanvas.sprites[this.subKind].setVariant(data[16]);
			}

			GameCanvas.markFootprint(this);
			break;
		case 9:
			this.signpost = new CorpseState(this);
			this.type = (byte)data[6];
			this.kind = data[7];
			this.tableIndex = data[1];
			this.y = data[5];
			this.pixelX = data[2];
			this.pixelY = data[3];
			this.width = data[13];
			this.height = data[14];
			this.anchorMode = data[15];
			this.signpost.side = data[16];
			this.onMap = true;
			this.parts = new Menu[1];
			this.initPart(GameCanvas.sprites[88], 0);
			this.setAnim(0, this.signpostAnim(this.kind), -1);
			this.placeAtPixel(this.pixelX, this.pixelY);
			GameCanvas.markFootprint(this);
			this.layoutSignpost();
			break;
		default:
			break;
		}
	}

	/**
	 * Steps part animations and, for types 3, 7 and 8, draws directly to GameCanvas.graphics at
	 * camera-relative coordinates.
	 */
	public final void update() {
		switch(this.type) {
		case 1:
			if(this.parts != null) {
				for(int i = 0; i < this.parts.length; i++) {
					if(this.parts[i] != null) {
						this.parts[i].advance();
					}
				}
			}
			return;
		case 2:
			// Type 2 expects parts to exist; only the parts that have not finished are stepped.
			for(int i = 0; i < this.parts.length; i++) {
				if(this.parts[i] != null && !this.parts[i].isDone()) {
					this.parts[i].advance();
				}
			}
			return;
		case 3:
			// The sprite is drawn only from stage 3 on. Sprite and frame come from unitType and
			// progress, and setBuildStage keeps stage in step with progress.
			if(this.buildState.stage >= 3) {
				int spriteIndex = this.spriteIndexForBuild();
				int buildFrame = toBuildFrame(this.buildState.progress);
				this.setBuildStage(this.buildState.progress);
				if(buildFrame >= 0 && spriteIndex >= 0) {
					if(this.parts[0].getVariant() == 1) {
						GameCanvas.sprites[spriteIndex].setVariant(1);
					} else {
						GameCanvas.sprites[spriteIndex].setVariant(0);
					}

					GameCanvas.sprites[spriteIndex].drawFrame(GameCanvas.graphics, buildFrame, this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY, 0);
				}
			}
			return;
		case 4:
			// Kinds 30, 37 and 38 always step part 0, except kind 30 during quest 12, and step
			// part 1 only when the area and quest state match.
			if(this.kind == 30) {
				if(GameCanvas.activeQuest != 12) {
					this.parts[0].advance();
					if(GameCanvas.isValidTask(GameCanvas.activeQuest)) {
						boolean chapterMatches = GameCanvas.currentArea == 2;
						boolean firstPhase = GameCanvas.activeQuest == 0;
						boolean firstKind = GameCanvas.questStates[GameCanvas.activeQuest] == 4;
						boolean groupA = GameCanvas.activeQuest == 7 || GameCanvas.activeQuest == 5 || GameCanvas.activeQuest == 12 || GameCanvas.activeQuest == 21;
						boolean groupB = GameCanvas.activeQuest == 3 || GameCanvas.activeQuest == 10 || GameCanvas.activeQuest == 23 || GameCanvas.activeQuest == 33;
						boolean groupBKind = GameCanvas.questStates[GameCanvas.activeQuest] == 4;
						boolean groupAKind = GameCanvas.questStates[GameCanvas.activeQuest] == 2;
						// For example, in area 2 part 1 steps during quest 5, 7 or 21 in state 2,
						// during quest 3, 10, 23 or 33 in state 4, and during quest 0 in state 4.
						if(chapterMatches && (groupAKind && groupA || firstPhase && firstKind || groupB && groupBKind)) {
							this.parts[1].advance();
						}
					}
				}
			} else if(this.kind == 37) {
				this.parts[0].advance();
				if(GameCanvas.isValidTask(GameCanvas.activeQuest)) {
					boolean chapterMatches = GameCanvas.currentArea == 3;
					boolean groupA = GameCanvas.activeQuest == 6 || GameCanvas.activeQuest == 15 || GameCanvas.activeQuest == 27 || GameCanvas.activeQuest == 32;
					boolean groupAKind = GameCanvas.questStates[GameCanvas.activeQuest] == 2;
					boolean groupB = GameCanvas.activeQuest == 19 || GameCanvas.activeQuest == 8 || GameCanvas.activeQuest == 26 || GameCanvas.activeQuest == 34;
					boolean groupBKind = GameCanvas.questStates[GameCanvas.activeQuest] == 4;
					if(chapterMatches && (groupAKind && groupA || groupB && groupBKind)) {
						this.parts[1].advance();
					}
				}
			} else if(this.kind == 38) {
				this.parts[0].advance();
				if(GameCanvas.isValidTask(GameCanvas.activeQuest)) {
					boolean chapterMatches = GameCanvas.currentArea == 4;
					boolean groupA = GameCanvas.activeQuest == 11 || GameCanvas.activeQuest == 21;
					boolean groupAKind = GameCanvas.questStates[GameCanvas.activeQuest] == 2;
					boolean groupB = GameCanvas.activeQuest == 25;
					boolean groupBKind = GameCanvas.questStates[GameCanvas.activeQuest] == 4;
					if(chapterMatches && (groupAKind && groupA || groupB && groupBKind)) {
						this.parts[1].advance();
					}
				}
			} else if(this.parts != null) {
				for(int i = 0; i < this.parts.length; i++) {
					if(this.parts[i] != null && !this.parts[i].isDone()) {
						this.parts[i].advance();
					}
				}
			}
			return;
		case 6:
			this.parts[0].advance();
			// Part 1 steps while the harvest window is open or the cycle is in state 2, except in
			// state 1 during quest 14 in area 5.
			if((this.treeCycle.open || this.treeCycle.state == 2) && (GameCanvas.activeQuest != 14 || GameCanvas.currentArea != 5 || this.treeCycle.state != 1)) {
				this.parts[1].advance();
			}
			return;
		case 7:
			Sprite sheet = GameCanvas.sprites[91];
			int oldVariant = sheet.getVariant();
			sheet.setVariant(this.facingState.variant);
			sheet.drawFrame(GameCanvas.graphics, this.facingFrame(), this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY, 0);
			sheet.setVariant(oldVariant);
			return;
		case 8:
			GameCanvas.sprites[this.subKind].drawFrame(GameCanvas.graphics, this.staticFrame, this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY, 0);
			return;
		case 9:
			this.parts[0].advance();
			break;
		default:
			break;
		}
	}

	/**
	 * Types 1, 7, 8 and 9 end in one shared drawSprites call, with sheet, frame and flip chosen
	 * per type. Types 3 and 6 draw themselves, and types 2 and 4 draw nothing here. Type 8 is the
	 * only type drawn without parts.
	 */
	public final void draw() {
		if(this.parts == null && 8 != this.type) {
			return;
		}
		Sprite sheet;
		int frameIndex;
		int flip;
		switch(this.type) {
		case 1:
			// Type 1 draws part 1, because part 0 is never created for it.
			sheet = this.parts[1].getSprite();
			frameIndex = this.parts[1].getFrame();
			flip = 0;
			break;
		case 2:
			return;
		case 3:
			if(this.buildState.stage >= 3) {
				int spriteIndex = this.spriteIndexForBuild();
				int buildFrame = toBuildFrame(this.buildState.progress);
				this.setBuildStage(this.buildState.progress);
				if(buildFrame >= 0 && spriteIndex >= 0) {
					if(this.parts[0].getVariant() == 1) {
						GameCanvas.sprites[spriteIndex].setVariant(1);
					} else {
						GameCanvas.sprites[spriteIndex].setVariant(0);
					}

					TileLayers.drawSprites(0, GameCanvas.sprites[spriteIndex], buildFrame, this.pixelX, this.pixelY, 0);
				}
			}
			return;
		case 4:
			return;
		case 6:
			// The shared sheet takes part 0's variant just for this draw and then gets its
			// previous variant back.
			int oldVariant = GameCanvas.sprites[treeSprite(this.kind)].getVariant();
			GameCanvas.sprites[treeSprite(this.kind)].setVariant(this.parts[0].getVariant());
			TileLayers.drawSprites(0, GameCanvas.sprites[treeSprite(this.kind)], this.parts[0].getAnimation(), this.pixelX, this.pixelY, 0);
			GameCanvas.sprites[treeSprite(this.kind)].setVariant(oldVariant);
			return;
		case 7:
			sheet = GameCanvas.sprites[91];
			frameIndex = this.facingFrame();
			flip = 0;
			break;
		case 8:
			sheet = GameCanvas.sprites[this.subKind];
			frameIndex = this.staticFrame;
			flip = 0;
			break;
		case 9:
			sheet = this.parts[0].getSprite();
			frameIndex = this.parts[0].getFrame();
			Menu part = this.parts[0];
			// Signposts take the flip of their current animation step, so mirrored steps are drawn
			// mirrored.
			flip = part == null ? 0 : part.getSprite().getFlip(part.getAnimation(), part.getStep());
			break;
		default:
			return;
		}

		TileLayers.drawSprites(0, sheet, frameIndex, this.pixelX, this.pixelY, flip);
	}

	/**
	 * Called by the canvas for types 3 and 6 after draw(): the pest marker, health bar and pointer
	 * that updateHealth keeps for the units that have a health bar (types 3 and 6).
	 */
	public final void drawOverlay() {
		switch(this.type) {
		case 3:
		case 6:
			this.updateHealth();
			break;
		default:
			break;
		}
	}

	// Holds nothing that needs freeing; the canvas calls it for units left in state 5.
	public final void dispose() {
	}

	/**
	 * Types 1, 2 and 6 receive a centre point and shift it back by half their footprint in tile
	 * steps before snapping: with width 4 and height 4, x moves left by 4 tileStepX and y is
	 * unchanged. Types 3, 4, 7 and 9 snap the point as given, and type 8 ignores the call.
	 */
	public final void setPosition(int posX, int posY) {
		switch(this.type) {
		case 1:
			this.placeAtPixel(posX - GameCanvas.tileStepX * (this.height / 2 + this.width / 2), posY + GameCanvas.tileStepY * (this.width / 2 - this.height / 2));
			break;
		case 2:
			this.placeAtPixel(posX - GameCanvas.tileStepX * (this.height / 2 + this.width / 2), posY + GameCanvas.tileStepY * (this.width / 2 - this.height / 2));
			break;
		case 3:
			this.placeAtPixel(posX, posY);
			break;
		case 4:
			this.placeAtPixel(posX, posY);
			break;
		case 6:
			this.placeAtPixel(posX - GameCanvas.tileStepX * (this.height / 2 + this.width / 2), posY + GameCanvas.tileStepY * (this.width / 2 - this.height / 2));
			break;
		case 7:
			this.placeAtPixel(posX, posY);
			break;
		case 9:
			this.placeAtPixel(posX, posY);
			break;
		default:
			break;
		}
	}

	public final void placeAt(int newTileX, int newTileY) {
		this.tileX = newTileX;
		this.tileY = newTileY;
		// anchorMode-1 units anchor on their whole footprint. Other units center on the single tile.
		if(this.anchorMode == 1) {
			this.projectFootprint();
		} else {
			GameCanvas.projectTile(newTileX, newTileY);
		}

		this.pixelX = GameCanvas.projX;
		this.pixelY = GameCanvas.projY;
	}

	/**
	 * Moves each type's timers by GameCanvas.frameMillis per call. Type 1 times its stored rows,
	 * type 2 drains the shared queue or runs its stages, type 3 builds, and type 6 runs its cycle;
	 * types 4, 7, 8 and 9 do nothing here.
	 */
	public final void advance() {
		switch(this.type) {
		case 1:
			if(!this.isFrozen() && this.frames.status != 4 && this.frames.status == 1) {
				this.frames.timestamp += GameCanvas.frameMillis;
				// On reaching the duration, status becomes 2 and the surplus time stays in
				// timestamp.
				if(this.frames.timestamp >= this.frameDuration()) {
					this.frames.status = 2;
					this.frames.timestamp -= this.frameDuration();
					GameCanvas.drawUnitParts(this.tableIndex);
					this.frames.stateChanged = true;
				}
			}

			if(GameCanvas.isShelterKind(this.kind)) {
				if(this.frames.stateChanged) {
					this.frames.stateChanged = false;
					if(this.frames.status == 2) {
						// Part 2 shows animation 9 while status is 2 and is hidden otherwise.
						this.setAnim(2, 9, -1);
					} else {
						this.setAnim(2, -1, -1);
					}
				}

				if(this.frames.countChanged) {
					this.frames.countChanged = false;
					int anim = 0;
					// The anim index is composed from two parts. facing == 9 adds a base of 4, and
					// the fill level adds an offset. Done gives +3, else at least half full gives
					// +2, else non-empty gives +1. When empty the status is set to 4 instead.
					if(this.frames.facing == 9) {
						anim = 4;
					}

					// The half mark is rounded down by the shift: with a total of 5, a count of 2
					// already selects the +2 offset.
					if(this.isFramesDone()) {
						anim += 3;
					} else if(this.frames.count >= this.frameTotal() >> 1) {
						anim += 2;
					} else if(!this.isEmptyFrames()) {
						anim++;
					} else {
						// An empty FrameTable gets status 4, which the timing block above never
						// advances.
						this.frames.status = 4;
					}

					this.setAnim(1, anim, -1);
					GameCanvas.drawUnitParts(this.tableIndex);
				}

				if(this.frames.countChanged || this.frames.stateChanged) {
					GameCanvas.drawUnitParts(this.tableIndex);
				}
			}
			return;
		case 2:
			if(this.subKind == 86) {
				// While anything has been queued since the last reset, part 0 plays animation 1.
				if(!noQueued()) {
					this.setAnim(0, 1, -1);
				}

				// Only every fourth call goes on to dequeue one entry.
				if(queueTick++ % 4 != 0) {
					return;
				}

				// When the queue is empty both indexes return to 0, so the array is reused from
				// the start.
				if(queueHead >= queueTail) {
					queueHead = 0;
					queueTail = 0;
					return;
				}

				short index = queue[queueHead];
				Unit unit = GameCanvas.units[index];
				// Only a queued unit whose status is 2 gets its yield, effects and finishHarvest. Every
				// dequeued index still has drawUnitBodies and a variant reset applied.
				if(GameCanvas.getEntityStatus(index) == 2) {
					GameCanvas.queueXp(1, unit);
					GameCanvas.playSound(17, 1);
					int amount;
					// harvestYield can return 0 when nullified, and then queueCoins is skipped.
					if((amount = unit.harvestYield()) > 0) {
						GameCanvas.queueCoins(amount, unit);
					}

					unit.finishHarvest();
					GameCanvas.triggerStep(11, unit, 8);
					GameCanvas.triggerStep(14, unit, 8);
					GameCanvas.tickAchievement(7);
				}

				GameCanvas.drawUnitBodies(index);
				unit.setPartVariant(0);
				queueHead++;
			} else if(this.mode == 1) {
				if(!this.slot.paused) {
					this.slot.timestamp += GameCanvas.frameMillis;
				}

				int stage = this.slot.stage;
				// In stage 0 the first roll happens once the timer passes idleTime: above 20 keeps
				// stage 0, 11 to 20 gives 1, 1 to 10 gives 2, and 0 changes nothing. Any later
				// roll waits for 10000, and that branch also serves stage 0 while idleTime is
				// above 10000.
				if(this.slot.timestamp > this.slot.idleTime && stage == 0) {
					this.slot.timestamp = 0L;
					int roll;
					if((roll = GameCanvas.randomRange(0, 100)) <= 100 && roll > 20) {
						this.showStage(0);
					} else if(roll <= 20 && roll > 10) {
						this.showStage(1);
					} else if(roll <= 10 && roll > 0) {
						this.showStage(2);
					}
				} else if(this.slot.timestamp > 10000L) {
					this.slot.timestamp = 0L;
					int roll = GameCanvas.randomRange(0, 100);
					// Stage 0 keeps itself on a roll above 40, goes to 1 on 21 to 40 and to 2 on 1
					// to 20; stages 1 and 2 always return to 0.
					switch(stage) {
					case 0:
						if(roll <= 100 && roll > 40) {
							this.showStage(0);
						} else if(roll <= 40 && roll > 20) {
							this.showStage(1);
						} else if(roll <= 20 && roll > 0) {
							this.showStage(2);
						}
						break;
					case 1:
						this.showStage(0);
						break;
					case 2:
						this.showStage(0);
						break;
					default:
						break;
					}
				}

				if(!this.isLastStage()) {
					this.walkPath();
				}
			} else {
				if(!this.isFrozen() && !this.isLastStage()) {
					// Phase 35 runs the stage timer three times as fast, and forces stage 0
					// whenever the unit is frozen or already at stage 3.
					if(GameCanvas.activeQuest == 35) {
						this.slot.timestamp += GameCanvas.frameMillis * 3;
					} else {
						this.slot.timestamp += GameCanvas.frameMillis;
					}

					// Stages advance 0 to 1 after firstStageTime, then 1 to 2 and 2 to 3 after each
					// nextStageTime. Surplus time is carried by subtraction, not discarded.
					if(this.slot.stage == 0 && this.slot.timestamp >= this.firstStageTime()) {
						this.slot.stage = 1;
						this.slot.timestamp -= this.firstStageTime();
						this.slot.stageChanged = true;
					}

					// This check follows the 0 to 1 step in the same call, so a large surplus
					// moves two stages at once. With firstStageTime 60000, nextStageTime 120000
					// and 200000 collected in stage 0, the unit ends in stage 2 with 20000 left.
					if(this.slot.timestamp >= this.nextStageTime()) {
						this.slot.stageChanged = true;
						if(this.slot.stage == 1) {
							this.slot.stage = 2;
							this.slot.timestamp -= this.nextStageTime();
						} else if(this.slot.stage == 2) {
							this.slot.stage = 3;
							this.slot.timestamp -= this.nextStageTime();
						}
					}
				} else if(GameCanvas.activeQuest == 35) {
					this.state = 0;
					this.slot.stage = 0;
				}

				if(this.slot.stageChanged) {
					this.slot.stageChanged = false;
					if(this.slot.stage == 0) {
						this.setAnim(1, -1, -1);
					} else if(this.slot.stage == 1) {
						this.setAnim(1, 0, -1);
					} else if(this.slot.stage == 2) {
						this.setAnim(1, 1, -1);
					} else if(this.slot.stage == 3) {
						// At stage 3 the unit goes back to idle with action 2, part 1 is hidden
						// and part 0 plays animation 6; isLastStage then stops both the timing and
						// walkPath.
						this.resetToIdle();
						this.setAction(2);
						this.setAnim(1, -1, -1);
						this.setAnim(0, 6, -1);
					}
				}

				if(!this.isLastStage()) {
					this.walkPath();
				}
			}
			return;
		case 3:
			// The pest tick runs even while the unit is frozen; only the building progress stops.
			if(this.isHealthActive()) {
				this.tickPest();
			}

			if(!this.isFrozen() && this.buildState.stage >= 3) {
				int previous = this.buildState.progress;
				this.advanceBuild();
				// The canvas is told the previous progress only when progress has changed.
				if(previous != this.buildState.progress) {
					GameCanvas.drawUnitItem(this.tableIndex, previous);
				}

				if(this.buildState.stage == 6) {
					// Reaching stage 6 marks the build inactive.
					this.buildState.active = false;
				}
			}
			return;
		case 4:
			return;
		case 6:
			if(this.isHealthActive()) {
				this.tickPest();
			}

			// A finished unit stops here, though its pests have already ticked above.
			if(this.treeCycle.finished) {
				return;
			}

			if(this.mode == 1) {
				if(!this.treeCycle.paused) {
					this.treeCycle.timer += GameCanvas.frameMillis;
				}

				int current;
				// In state 1 a roll happens once the timer passes idleTime: above 50 stays in 1,
				// 21 to 50 gives 7, 11 to 20 gives 3, and 1 to 10 gives 2.
				if((current = this.treeCycle.state) == 1 && this.treeCycle.timer > this.treeCycle.idleTime) {
					this.treeCycle.timer = 0;
					int roll = GameCanvas.randomRange(0, 100);
					GameCanvas.drawUnitBodies(this.tableIndex);
					if(roll <= 100 && roll > 50) {
						this.setCycleState(1);
					} else if(roll <= 50 && roll > 20) {
						this.setCycleState(7);
					} else if(roll <= 20 && roll > 10) {
						this.setCycleState(3);
					} else if(roll <= 10 && roll > 0) {
						this.setCycleState(2);
					}
					return;
				}

				// Every other roll waits for 10000. States 2 and 3 return to 1, state 7 goes to 3
				// on a roll above 50 and to 1 otherwise, and state 1, reached here while idleTime
				// is above 10000, rolls as above.
				if(this.treeCycle.timer <= 10000) {
					return;
				}

				this.treeCycle.timer = 0;
				int roll = GameCanvas.randomRange(0, 100);
				GameCanvas.drawUnitBodies(this.tableIndex);
				switch(current) {
				case 1:
					if(roll <= 100 && roll > 50) {
						this.setCycleState(1);
					} else if(roll <= 50 && roll > 20) {
						this.setCycleState(7);
					} else if(roll <= 20 && roll > 10) {
						this.setCycleState(3);
					} else if(roll <= 10 && roll > 0) {
						this.setCycleState(2);
					}
					return;
				case 2:
					this.setCycleState(1);
					return;
				case 3:
					this.setCycleState(1);
					return;
				case 7:
					if(roll > 50) {
						this.setCycleState(3);
					} else {
						this.setCycleState(1);
					}
					return;
				default:
					return;
				}
			}

			if(!this.treeCycle.paused) {
				this.treeCycle.timer += GameCanvas.frameMillis;
			}

			int previous = this.treeCycle.state;
			// In normal mode the treeCycle runs 1, then 3, then 4, then 5. Each transition
			// resets the timer. Leaving state 5 counts a round.
			switch(this.treeCycle.state) {
			case 1:
				// Entering state 3 resets the timer, so in that call the window checks below see a
				// timer of 0.
				if(this.treeCycle.timer >= this.treeCycle.readyTime) {
					this.setCycleState(3);
					this.treeCycle.timer = 0;
					this.showCycleState(3);
					GameCanvas.drawUnitBodies(this.tableIndex);
				}

				if(!this.treeCycle.open && !this.treeCycle.boosted) {
					// The harvest window opens only while the timer is strictly inside
					// (windowStart, windowStart + windowLength), and never after a boosted hit.
					if(this.treeCycle.timer > this.treeCycle.windowStart && this.treeCycle.timer < this.treeCycle.windowStart + this.treeCycle.windowLength) {
						this.treeCycle.open = true;
						GameCanvas.drawUnitBodies(this.tableIndex);
					}
				} else if(this.treeCycle.open && this.treeCycle.timer > this.treeCycle.windowStart + this.treeCycle.windowLength) {
					this.treeCycle.open = false;
					this.setPartVariant(0);
					GameCanvas.drawUnitBodies(this.tableIndex);
				}
				break;
			case 3:
				if(this.treeCycle.timer >= this.treeCycle.slowTime) {
					this.setCycleState(4);
					// Entering state 4 sets halved, so harvestYield halves from now on; entering
					// state 5 sets nullified and the yield becomes 0.
					this.treeCycle.halved = true;
					this.treeCycle.timer = 0;
				}
				break;
			case 4:
				if(this.treeCycle.timer >= this.treeCycle.fadeTime) {
					this.setCycleState(5);
					this.treeCycle.nullified = true;
					this.treeCycle.timer = 0;
					if(GameCanvas.isOnFarm()) {
						GameCanvas.tickAchievement(25);
					}
				}
				break;
			case 5:
				if(this.treeCycle.timer >= this.treeCycle.restTime) {
					this.setCycleState(1);
					this.treeCycle.timer = 0;
				}
				break;
			default:
				break;
			}

			// Any change redraws the unit and closes the window, so a new state never starts open.
			if(previous != this.treeCycle.state) {
				GameCanvas.drawUnitBodies(this.tableIndex);
				if(previous == 5) {
					this.treeCycle.rounds++;
					// When rounds reach column 6 of the unit's attack table row, the unit is
					// finished and stays in state 6. Otherwise the cycle resets for another round.
					if(this.treeCycle.rounds >= GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][6]) {
						this.treeCycle.finished = true;
						this.setCycleState(6);
						return;
					}

					this.resetCycle();
				}

				this.treeCycle.open = false;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Moves the parts to the current pixel position minus the camera; types 7 and 8 have nothing
	 * to lay out.
	 */
	public final void layoutByType() {
		switch(this.type) {
		case 1:
			this.layoutFrames();
			return;
		case 2:
			this.layoutAnimal();
			return;
		case 3:
			this.layoutPlot();
			return;
		case 4:
			this.layoutWalker();
			return;
		case 6:
			this.layoutTree();
			return;
		case 7:
			return;
		case 9:
			this.layoutSignpost();
			break;
		default:
			break;
		}
	}

	/**
	 * Tests the touch point against the unit. Types 3, 4 and 6 need both part 0's bounding box and
	 * one of its collision boxes, and type 7 is never hit.
	 */
	public final boolean isHittable() {
		switch(this.type) {
		case 1:
			// Type 1 tests part 1, because part 0 is never created for it.
			return this.parts != null && this.checkHit(this.parts[1]) && this.hitTest(this.parts[1]);
		case 2:
			// A hidden type 2 part is never hit. Kind 4 needs the collision boxes too, while other
			// kinds need only the bounding box.
			if(this.parts[0].getAnimation() == -1) {
				return false;
			}

			if(this.kind == 4) {
				return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
			}

			return this.checkHit(this.parts[0]);
		case 3:
			return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
		case 4:
			return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
		case 6:
			return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
		case 7:
			return false;
		case 8:
			// An animated type 8 unit tests its part. A static one tests each collision box of its
			// fixed frame, unmirrored and without offsets.
			if(this.animIndex >= 0) {
				return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
			}

			Sprite sheet = GameCanvas.sprites[this.subKind];
			int frameIndex = this.staticFrame;
			if(frameIndex >= 0) {
				int boxes = sheet.boxCount(frameIndex);
				for(int i = 0; i < boxes; i++) {
					int boxX = sheet.boxX(frameIndex, i);
					int boxY = sheet.boxY(frameIndex, i);
					int boxWidth = sheet.boxWidth(frameIndex, i);
					int boxHeight = sheet.boxHeight(frameIndex, i);
					if(hitBox(scratchBox = transformBox(this.pixelX, this.pixelY, 0, 0, boxX, boxY, boxWidth, boxHeight, 0))) {
						return true;
					}
				}
			}
			return false;
		case 9:
			if(this.kind != 33 && this.kind != 34 && this.kind != 35 && this.kind != 36) {
				return this.checkHit(this.parts[0]) && this.hitTest(this.parts[0]);
			}

			// These signposts get a slightly enlarged touch area.
			this.boxFor(this.parts[0]);
			// The box grows 15 pixels in width and 20 in height, more on the left than on the
			// right.
			scratchBox[0] -= 8;
			scratchBox[1] -= 10;
			scratchBox[2] += 7;
			scratchBox[3] += 10;
			return hitBox(scratchBox);
		default:
			return false;
		}
	}

	/**
	 * Only type 2 units have a value: column 4 of the kind's table row times the grade.
	 */
	public final int unitValue() {
		switch(this.type) {
		case 1:
			return 0;
		case 2:
			return this.animalValue();
		case 3:
			return 0;
		case 6:
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Returns null for type 1, 2 and 6 kinds it does not list and an empty string for other types,
	 * so callers must handle both.
	 */
	public final String labelText() {
		String result = null;
		switch(this.type) {
		case 1:
			switch(this.kind) {
			case 3:
				result = GameCanvas.lookupText(1075, 1);
				break;
			case 7:
				result = GameCanvas.lookupText(1076, 1);
				break;
			default:
				break;
			}
			return result;
		case 2:
			switch(this.kind) {
			case 4:
				result = GameCanvas.lookupText(1061, 1);
				break;
			case 12:
				// Kind 12's text depends on its sheet, 38, 39 or 17; any other sheet gives null.
				if(this.subKind == 38) {
					result = GameCanvas.lookupText(1060, 1);
				} else if(this.subKind == 39) {
					result = GameCanvas.lookupText(1062, 1);
				} else if(this.subKind == 17) {
					result = GameCanvas.lookupText(1066, 1);
				}
				break;
			default:
				break;
			}
			return result;
		case 3:
			return GameCanvas.lookupText(1091, 1);
		case 6:
			switch(this.kind) {
			case 15:
				result = GameCanvas.lookupText(1068, 1);
				break;
			case 16:
				result = GameCanvas.lookupText(1069, 1);
				break;
			case 19:
				result = GameCanvas.lookupText(1072, 1);
				break;
			case 20:
				result = GameCanvas.lookupText(1070, 1);
				break;
			case 25:
				result = GameCanvas.lookupText(1071, 1);
				break;
			default:
				break;
			}
			return result;
		default:
			return "";
		}
	}

	/**
	 * Types 1, 2 and 6 snap to the tile and mark their footprint, and type 3 stays put. Type 4
	 * only moves and is not marked here; updateMove calls this on each arrival and keeps its tiles
	 * with setTileBlocked.
	 */
	public final void setPositionOf(int newTileX, int newTileY) {
		switch(this.type) {
		case 1:
			this.placeAt(newTileX, newTileY);
			GameCanvas.markFootprint(this);
			return;
		case 2:
			this.placeAt(newTileX, newTileY);
			GameCanvas.markFootprint(this);
			return;
		case 3:
			return;
		case 4:
			this.tileX = newTileX;
			this.tileY = newTileY;
			GameCanvas.projectTileOffset(newTileX, newTileY);
			this.pixelX = GameCanvas.projX;
			this.pixelY = GameCanvas.projY;
			return;
		case 6:
			this.placeAt(newTileX, newTileY);
			GameCanvas.markFootprint(this);
			break;
		default:
			break;
		}
	}

	public final boolean isInsideMargins() {
		return this.pixelX < GameCanvas.viewX + 36 ? false : (this.pixelX > GameCanvas.viewX + GameCanvas.getScreenWidth() - 48 ? false : (this.pixelY < GameCanvas.viewY + 60 ? false : (this.pixelY > GameCanvas.viewY + GameCanvas.getScreenHeight() - 36 ? false : true)));
	}

	/**
	 * Types 6 and 7 count as visible up to 36 pixels left or right of the view and 60 above or
	 * below; other types up to 60 to either side, 36 above and 24 below.
	 */
	public final boolean isOnScreen() {
		return type == 6 ? (this.pixelX < GameCanvas.viewX - 36 ? false : (this.pixelX > GameCanvas.viewX + GameCanvas.getScreenWidth() + 36 ? false : (this.pixelY < GameCanvas.viewY - 60 ? false : (this.pixelY > GameCanvas.viewY + GameCanvas.getScreenHeight() + 60 ? false : true)))) : (type == 7 ? (this.pixelX < GameCanvas.viewX - 36 ? false : (this.pixelX > GameCanvas.viewX + GameCanvas.getScreenWidth() + 36 ? false : (this.pixelY < GameCanvas.viewY - 60 ? false : (this.pixelY > GameCanvas.viewY + GameCanvas.getScreenHeight() + 60 ? false : true)))) : (this.pixelX < GameCanvas.viewX - 60 ? false : (this.pixelX > GameCanvas.viewX + GameCanvas.getScreenWidth() + 60 ? false : (this.pixelY < GameCanvas.viewY - 36 ? false : (this.pixelY > GameCanvas.viewY + GameCanvas.getScreenHeight() + 24 ? false : true)))));
	}

	/**
	 * -12 for types 1, 4 and 6, and 0 for every other type.
	 */
	public final int overlayOffsetY() {
		return type != 2 && type != 7 ? (type != 6 && type != 1 && type != 4 ? 0 : -12):0;
	}

	public static int createFromData(short[] data) {
		int index;
		// A non-type-7 record with kind 0 always takes slot 0 and replaces whatever unit is there.
		// Every other record gets a slot from findFreeSlot.
		if(data[6] != 7 && data[7] == 0) {
			index = 0;
		} else {
			index = GameCanvas.findFreeSlot();
		}

		// Type 3 records keep width, height and anchorMode one index lower (12 to 14) than other
		// types (13 to 15), so the footprint offset reads different fields. The stored x is
		// shifted by the footprint offset and then by half a tile.
		if(data[6] == 3) {
			data[2] = (short)(data[2] - GameCanvas.diagonalOffset(data[12], data[13], data[14]) + GameCanvas.tileStepX);
		} else {
			// Type 7 records get 72 added to their kind before construction, and the caller's
			// array keeps that change.
			if(data[6] != 8 && data[6] == 7) {
				data[7] += 72;
			}

			data[2] = (short)(data[2] - GameCanvas.diagonalOffset(data[13], data[14], data[15]) + GameCanvas.tileStepX);
		}

		// data[1] is overwritten with the slot index, so the constructor's tableIndex always equals the
		// unit's slot in GameCanvas.units.
		data[1] = (short)index;
		GameCanvas.units[index] = new Unit(data);
		return index;
	}

	/**
	 * Builds from a pixel position, which the constructor snaps to a tile; createSimple builds
	 * from tile coordinates instead. Type 7 never takes slot 0, even with kind 0.
	 */
	public static int create(byte type, int kind, int unused, int posX, int posY) {
		int index;
		if(type != 7 && kind == 0) {
			index = 0;
		} else {
			index = GameCanvas.findFreeSlot();
		}

		GameCanvas.units[index] = new Unit(type, kind, index, 0, posX, posY, (byte)0);
		// Buildings are set onMap and are registered on their tile only after construction,
		// because markPlotTiles needs the tile that placeAtPixel computed.
		if(type == 3) {
			GameCanvas.units[index].onMap = true;
			GameCanvas.markPlotTiles(GameCanvas.units[index].tileX, GameCanvas.units[index].tileY, index);
		}

		return index;
	}

	public static int createSimple(byte type, int kind, int unused, int posX, int posY) {
		int index;
		if(type != 7 && kind == 0) {
			index = 0;
		} else {
			index = GameCanvas.findFreeSlot();
		}

		GameCanvas.units[index] = new Unit(type, kind, index, 0, posX, posY);
		if(type == 3) {
			GameCanvas.units[index].onMap = true;
			GameCanvas.markPlotTiles(GameCanvas.units[index].tileX, GameCanvas.units[index].tileY, index);
		}

		return index;
	}

	private void initPart(Sprite sheet, int index) {
		this.parts[index] = new Menu();
		this.parts[index].attach(sheet);
	}

	private void initPartAlt(Sprite sheet, int index) {
		this.parts[index] = new Menu();
		this.parts[index].attach(sheet);
	}

	/**
	 * Swaps the sheet of an existing part; initPart must have created the part first.
	 */
	public final void setPart(Sprite sheet, int index) {
		this.parts[index].attach(sheet);
	}

	public final void setAnim(int index, int animation, int loop) {
		this.parts[index].setAnimation(animation, loop);
	}

	public final int getPartAnim(int index) {
		return this.parts[index].getAnimation();
	}

	// Switches every part to the second half of its sprite variants.
	public final void useAltVariants() {
		// Type 3 moves part 0 to the last variant of sheet 11, and type 7 stores the last variant
		// of sheet 91 in its facing state. For other types, a part whose sheet has 4 variants
		// moves from 1 to 3, while 2 and 3 stay.
		if(this.type == 3) {
			this.parts[0].setVariant(GameCanvas.sprites[11].getVariantCount() - 1);
			return;
		}

		if(this.type == 7) {
			this.facingState.variant = GameCanvas.sprites[91].getVariantCount() - 1;
			return;
		}

		if(this.parts != null) {
			for(int i = 0; i < this.parts.length; i++) {
				if(this.parts[i] != null) {
					int count = this.parts[i].getSprite().getVariantCount();
					int current;
					if((current = this.parts[i].getVariant()) < 0) {
						current = 0;
					}

					if(current < count / 2) {
						this.parts[i].setVariant(current + count / 2);
					}
				}
			}
		}
	}

	// Switches every part back to the first half of its sprite variants.
	public final void useBaseVariants() {
		// Type 3 is not special-cased here, so its part 0 folds like any other. With 4 variants, 3
		// becomes 1 and 2 becomes 0; sheets with fewer than 2 variants reset to 0, which also
		// keeps the modulo from dividing by 0.
		if(this.type == 7) {
			this.facingState.variant = 0;
			return;
		}

		if(this.parts != null) {
			for(int i = 0; i < this.parts.length; i++) {
				if(this.parts[i] != null) {
					int count;
					if((count = this.parts[i].getSprite().getVariantCount()) < 2) {
						this.parts[i].setVariant(0);
					} else {
						int current;
						if((current = this.parts[i].getVariant()) < 0) {
							current = 0;
						}

						this.parts[i].setVariant(current % (count / 2));
					}
				}
			}
		}
	}

	public final void setPartTimers(int value) {
		if(this.parts == null) {
			return;
		}

		for(int i = 0; i < this.parts.length; i++) {
			if(this.parts[i] != null) {
				this.parts[i].holdFor(value);
			}
		}
	}

	public final void setFlagsByte(byte value) {
		this.flags = value;
	}

	public final byte getFlagsByte() {
		return this.flags;
	}

	public final void setState(int value) {
		this.state = value;
	}

	/**
	 * Bit 0 of state; while it is set, advance stops type 1 timing, type 2 stage growth and type 3
	 * building.
	 */
	public final void setFrozen(boolean value) {
		if(value) {
			this.state |= 1;
		} else {
			this.state &= ~1;
		}
	}

	public final boolean isFrozen() {
		return (this.state & 1) != 0;
	}

	/**
	 * Sets bit 2 (value 4) of state; walkPath forces action 2 while this bit is clear.
	 */
	void markShown(boolean value) {
		this.state |= 4;
	}

	/**
	 * Bit 3 (value 8) of state. Setting it allocates the six-entry roamArea on first use, so it
	 * needs a SpriteSlot, which only type 2 units have.
	 */
	public final void setWaiting(boolean value) {
		if(value) {
			this.state |= 8;
			if(this.slot.roamArea == null) {
				this.slot.roamArea = new int[6];
			}
		} else {
			this.state &= ~8;
		}
	}

	public final boolean isWaiting() {
		return (this.state & 8) != 0;
	}

	public final void setOffsets(int first, int second, int third, int fourth, int fifth, int sixth) {
		if(this.slot.roamArea == null) {
			this.slot.roamArea = new int[6];
		}

		this.slot.roamArea[0] = first;
		this.slot.roamArea[1] = second;
		this.slot.roamArea[2] = third;
		this.slot.roamArea[3] = fourth;
		this.slot.roamArea[4] = fifth;
		this.slot.roamArea[5] = sixth;
	}

	public final void setQuestIndex(int value) {
		this.questIndex = value;
	}

	/**
	 * Sets every tile of the footprint, width by height from tileX/tileY, to -1 with 0 as the
	 * fourth argument.
	 */
	public final void clearTiles() {
		for(int column = this.tileX; column < this.tileX + this.width; column++) {
			for(int row = this.tileY; row < this.tileY + this.height; row++) {
				GameCanvas.setTile(column, row, -1, 0);
			}
		}
	}

	// Converts a pixel position to a tile and places the unit there.
	private void placeAtPixel(int posX, int posY) {
		GameCanvas.computeSlopeDeltas(posX, posY);
		this.placeAt(GameCanvas.targetX, GameCanvas.targetY);
	}

	public final void projectFootprint() {
		GameCanvas.computeBounds(this.tileX, this.tileY, this.width, this.height);
		// computeBounds leaves its bounds in bgScale..rightEdge and rotY2..bottomEdge. The anchor is
		// their midpoint.
		GameCanvas.projX = (GameCanvas.boundsX + GameCanvas.rightEdge) / 2;
		GameCanvas.projY = (GameCanvas.boundsTop + GameCanvas.bottomEdge) / 2;
	}

	// Finds a free tile next to the unit and stores it in GameCanvas.targetX/targetY.
	public final void findAdjacentTile(int action) {
		// Search order: below the unit right to left, then the right and left edges bottom to top,
		// then the row above. The player's tile counts as free. The result goes into
		// GameCanvas.targetX/targetY. When nothing is free the unit's own tile is left there.
		if(action == 19 || this.type == 2 && (action == 4 || action == 5)) {
			GameCanvas.targetX = this.tileX;
			GameCanvas.targetY = this.tileY;
			if(this.tileY + this.height < GameCanvas.mapSize - 1) {
				int below = this.tileY + this.height;
				// For tileX 5 and width 1, the lower row is scanned at columns 6, 5 and 4, corners
				// included.
				for(int column = this.tileX + this.width; column >= this.tileX - 1; column--) {
					boolean playerThere = GameCanvas.units[0].tileX == column && GameCanvas.units[0].tileY == below;
					if(playerThere || column >= 0 && column < GameCanvas.mapSize && GameCanvas.getCell(column, below, 1) <= 1) {
						GameCanvas.targetX = column;
						GameCanvas.targetY = below;
						return;
					}
				}
			}

			int row = this.tileY + this.height - 1;
			while(row >= this.tileY - 1) {
				int right = this.tileX + this.width;
				boolean playerRight = GameCanvas.units[0].tileX == right && GameCanvas.units[0].tileY == row;
				// The right column is taken unless it is blocked or off the map; then the left
				// column is tried the same way, and only when both fail does the scan move up a
				// row.
				if(!playerRight && (right >= GameCanvas.mapSize || row < 0 || GameCanvas.getCell(right, row, 1) > 1)) {
					int left = this.tileX - 1;
					boolean playerLeft = GameCanvas.units[0].tileX == left && GameCanvas.units[0].tileY == row;
					if(!playerLeft && (left < 0 || row < 0 || GameCanvas.getCell(left, row, 1) > 1)) {
						row--;
						continue;
					}

					GameCanvas.targetX = left;
					GameCanvas.targetY = row;
					return;
				}

				GameCanvas.targetX = right;
				GameCanvas.targetY = row;
				return;
			}

			int above;
			if((above = this.tileY - 1) >= 0) {
				// Only the unit's own columns, because the side scan has already covered the upper
				// corners.
				for(int column = this.tileX + this.width - 1; column >= this.tileX; column--) {
					boolean playerThere = GameCanvas.units[0].tileX == column && GameCanvas.units[0].tileY == above;
					if(playerThere || GameCanvas.getCell(column, above, 1) <= 1) {
						GameCanvas.targetX = column;
						GameCanvas.targetY = above;
						return;
					}
				}
			}
			return;
		}

		// Action 13 joins actions 8 and below in the four-sided check; other actions above 8 pick
		// a fixed tile with no bounds check.
		if(action > 8 && action != 13) {
			if(action == 9) {
				if(this.kind == 0) {
					GameCanvas.targetX = this.tileX;
					GameCanvas.targetY = this.tileY - 3;
					return;
				}

				GameCanvas.targetX = this.tileX;
				GameCanvas.targetY = this.tileY + 3;
				return;
			}

			GameCanvas.targetX = this.tileX;
			GameCanvas.targetY = this.tileY - 2;
		} else {
			// Order: right edge, bottom, top, left. When none is passable targetX/targetY are left
			// untouched, holding whatever they held before.
			if(this.tileX + this.width < GameCanvas.mapSize - 1 && GameCanvas.getCell(this.tileX + this.width, this.tileY + this.height - 1, 1) <= 1) {
				GameCanvas.targetX = this.tileX + this.width;
				GameCanvas.targetY = this.tileY + this.height - 1;
				return;
			}

			if(this.tileY + this.height < GameCanvas.mapSize - 1 && GameCanvas.getCell(this.tileX, this.tileY + this.height, 1) <= 1) {
				GameCanvas.targetX = this.tileX + this.width - 1;
				GameCanvas.targetY = this.tileY + this.height;
				return;
			}

			if(this.tileY >= 1 && GameCanvas.getCell(this.tileX, this.tileY - 1, 1) <= 1) {
				GameCanvas.targetX = this.tileX + this.width - 1;
				GameCanvas.targetY = this.tileY - 1;
				return;
			}

			if(this.tileX >= 1 && GameCanvas.getCell(this.tileX - 1, this.tileY, 1) <= 1) {
				GameCanvas.targetX = this.tileX - 1;
				GameCanvas.targetY = this.tileY + this.height - 1;
			}
		}
	}

	/**
	 * Returns the shared scratchBox holding the world box of the part's current frame module, or
	 * null when the part has no animation or step. The next boxFor or transformBox call overwrites
	 * it.
	 */
	private int[] boxFor(Menu part) {
		int animation = part.getAnimation();
		int step = part.getStep();
		if(animation != -1 && step != -1) {
			int frameIndex = part.getSprite().animFirstStep[animation] + step;
			int module = part.getSprite().stepFrame[frameIndex] & 255;
			byte flip = part.getSprite().stepFlip[frameIndex];
			int moduleWidth = part.getSprite().getFrameWidth(module);
			int moduleHeight = part.getSprite().getFrameHeight(module);
			int moduleX = part.getSprite().getFrameX(module);
			int moduleY = part.getSprite().getFrameY(module);
			int frameOffsetX = part.getSprite().frameOffsetX(frameIndex);
			int frameOffsetY = part.getSprite().frameOffsetY(frameIndex);
			// Mirroring reflects around pixelX: module x 2 and width 10 at pixelX 100 span 102 to
			// 112 normally and 88 to 98 mirrored.
			if((flip & 1) != 0) {
				scratchBox[0] = -moduleX - moduleWidth - frameOffsetX + this.pixelX;
			} else {
				scratchBox[0] = moduleX + frameOffsetX + this.pixelX;
			}

			if((flip & 2) != 0) {
				scratchBox[1] = -moduleY - moduleHeight - frameOffsetY + this.pixelY;
			} else {
				scratchBox[1] = moduleY + frameOffsetY + this.pixelY;
			}

			scratchBox[2] = scratchBox[0] + moduleWidth;
			scratchBox[3] = scratchBox[1] + moduleHeight;
			return scratchBox;
		}
		return null;
	}

	/**
	 * boxFor returns null for a part with no animation or step; such a part is never hit.
	 */
	private boolean checkHit(Menu part) {
		return hitBox(this.boxFor(part));
	}

	/**
	 * The probe point is the current touch point while the pointer is down, else the release
	 * point after a release, else (0,0). It is converted to world space with the camera. Edges
	 * are inclusive.
	 */
	private static boolean hitBox(int[] box) {
		int probeX = 0;
		int probeY = 0;
		if(GameCanvas.touchDown) {
			probeX = GameCanvas.touchX;
			probeY = GameCanvas.touchY;
		} else if(GameCanvas.touchUp) {
			probeX = GameCanvas.releaseX;
			probeY = GameCanvas.releaseY;
		}

		return box != null && box[0] <= probeX + GameCanvas.viewX && box[2] >= probeX + GameCanvas.viewX && box[1] <= probeY + GameCanvas.viewY && box[3] >= probeY + GameCanvas.viewY;
	}

	/**
	 * Tests each collision box of the part's current frame, shifted by the animation step's offset
	 * and mirrored by its flip, and returns at the first hit. A negative frame is never hit.
	 */
	private boolean hitTest(Menu part) {
		Sprite sheet = part.getSprite();
		int animation = part.getAnimation();
		int step = part.getStep();
		int flip = sheet.getFlip(animation, step);
		int frameIndex;
		if((frameIndex = part.getFrame()) < 0) {
			return false;
		}

		int boxes = sheet.boxCount(frameIndex);
		int offsetX = sheet.offsetX(animation, step);
		int offsetY = sheet.offsetY(animation, step);
		for(int i = 0; i < boxes; i++) {
			int boxX = sheet.boxX(frameIndex, i);
			int boxY = sheet.boxY(frameIndex, i);
			int boxWidth = sheet.boxWidth(frameIndex, i);
			int boxHeight = sheet.boxHeight(frameIndex, i);
			if(hitBox(scratchBox = transformBox(this.pixelX, this.pixelY, offsetX, offsetY, boxX, boxY, boxWidth, boxHeight, flip))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when box overlaps an area wider than the view: its right edge may be up to screenWidth
	 * - 128 pixels left of viewX, and its bottom up to screenHeight - 160 above viewY. On a 240 by
	 * 320 screen, a box ending 100 pixels left of the view still counts (limit 112), while one
	 * ending 200 above it does not (limit 160).
	 */
	private static boolean inView(int[] box) {
		return box == null ? false : (box[0] > GameCanvas.viewX + GameCanvas.getScreenWidth() ? false : (box[1] > GameCanvas.viewY + GameCanvas.getScreenHeight() ? false : (box[2] < GameCanvas.viewX - (GameCanvas.getScreenWidth() - 128) ? false : box[3] >= GameCanvas.viewY - (GameCanvas.getScreenHeight() - 160))));
	}

	// Mirrors a collision box by the flip flags and moves it to the given position.
	private static int[] transformBox(int baseX, int baseY, int offsetX, int offsetY, int boxX, int boxY, int boxWidth, int boxHeight, int flip) {
		GameCanvas.boxEdges[0] = boxX;
		GameCanvas.boxEdges[1] = boxY;
		GameCanvas.boxEdges[2] = boxX + boxWidth;
		GameCanvas.boxEdges[3] = boxY + boxHeight;
		if(flip == 0) {
			scratchBox[0] = GameCanvas.boxEdges[0];
			scratchBox[1] = GameCanvas.boxEdges[1];
			scratchBox[2] = GameCanvas.boxEdges[2];
			scratchBox[3] = GameCanvas.boxEdges[3];
		} else if(flip == 1) {
			// Flip 1 mirrors x, 2 mirrors y and 3 both; the negated edges are swapped so left
			// stays below right, so an x span of 2 to 8 becomes -8 to -2.
			scratchBox[0] = -GameCanvas.boxEdges[2];
			scratchBox[2] = -GameCanvas.boxEdges[0];
			scratchBox[1] = GameCanvas.boxEdges[1];
			scratchBox[3] = GameCanvas.boxEdges[3];
		} else if(flip == 2) {
			scratchBox[1] = -GameCanvas.boxEdges[3];
			scratchBox[3] = -GameCanvas.boxEdges[1];
			scratchBox[0] = GameCanvas.boxEdges[0];
			scratchBox[2] = GameCanvas.boxEdges[2];
		} else if(flip == 3) {
			scratchBox[0] = -GameCanvas.boxEdges[2];
			scratchBox[2] = -GameCanvas.boxEdges[0];
			scratchBox[1] = -GameCanvas.boxEdges[3];
			scratchBox[3] = -GameCanvas.boxEdges[1];
		}

		scratchBox[0] += baseX + offsetX;
		scratchBox[1] += baseY + offsetY;
		scratchBox[2] += baseX + offsetX;
		scratchBox[3] += baseY + offsetY;
		return scratchBox;
	}

	/**
	 * Maps a kind to its text id. Kind 12 always gets 1060, while labelText picks by sheet, and
	 * unlisted kinds look up id 0.
	 */
	public static String textForKind(int kind) {
		int textId = 0;
		switch(kind) {
		case 3:
			textId = 1075;
			break;
		case 4:
			textId = 1061;
			break;
		case 5:
			textId = 1091;
			break;
		case 7:
			textId = 1076;
			break;
		case 12:
			textId = 1060;
			break;
		case 15:
			textId = 1068;
			break;
		case 16:
			textId = 1069;
			break;
		case 19:
			textId = 1072;
			break;
		case 20:
			textId = 1070;
			break;
		case 25:
			textId = 1071;
			break;
		default:
			break;
		}

		return GameCanvas.lookupText(textId, 1);
	}

	/**
	 * Kind 0 gets two parts from sheet 6; kinds 30, 37 and 38 get part 0 from their own sheet and
	 * part 1 from sheet 89 playing animation 1. Other kinds keep parts null, which layoutWalker
	 * checks. The unit is then snapped, marked on the map and laid out.
	 */
	public final void initMove() {
		this.onMap = true;
		this.moveState.order = -1;
		switch(this.kind) {
		case 0:
			this.parts = new Menu[2];
			this.initPartAlt(GameCanvas.sprites[6], 0);
			this.initPartAlt(GameCanvas.sprites[6], 1);
			this.setAnim(0, 0, -1);
			break;
		case 30:
			this.parts = new Menu[2];
			this.initPart(GameCanvas.sprites[80], 0);
			this.initPart(GameCanvas.sprites[89], 1);
			this.setAnim(0, 0, -1);
			this.setAnim(1, 1, -1);
			break;
		case 37:
			this.parts = new Menu[2];
			this.initPart(GameCanvas.sprites[97], 0);
			this.initPart(GameCanvas.sprites[89], 1);
			this.setAnim(0, 0, -1);
			this.setAnim(1, 1, -1);
			break;
		case 38:
			this.parts = new Menu[2];
			this.initPart(GameCanvas.sprites[98], 0);
			this.initPart(GameCanvas.sprites[89], 1);
			this.setAnim(0, 0, -1);
			this.setAnim(1, 1, -1);
			break;
		default:
			break;
		}

		this.placeAtPixel(this.pixelX, this.pixelY);
		GameCanvas.markFootprint(this);
		this.layoutWalker();
	}

	public final void setMoveStep(int value) {
		this.moveState.step = value;
	}

	private void layoutWalker() {
		if(this.parts == null) {
			return;
		}

		switch(this.kind) {
		case 0:
			this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			return;
		case 30:
		case 37:
		case 38:
			this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			// Part 1 sits 37 pixels above part 0.
			this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY - 37);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs a health bar and at least three part slots, as types 3 and 6 have; for type 6 this
	 * replaces the sheet-8 part in slot 1. It also resets the shared activePests count to 0 for
	 * all units.
	 */
	public final void resetHealth() {
		this.initPart(GameCanvas.sprites[106], 1);
		this.initPart(GameCanvas.sprites[8], 2);
		this.setAnim(1, 3, 1);
		this.setAnim(2, 2, -1);
		this.setHealthState(0);
		this.healthBar.value = 240;
		this.healthBar.alert = 0;
		activePests = 0;
	}

	public final boolean isHealthAbove20() {
		return this.healthBar.value > 20;
	}

	public final void setHealthEnabled(int value) {
		this.healthBar.enabled = value;
	}

	public final void setHealthValue(int value) {
		this.healthBar.value = value;
	}

	public final boolean isHealthActive() {
		if(this.healthBar == null) {
			return false;
		}

		// In areas 2, 3 and 4, health runs only during quests 7, 32 and 21 respectively; elsewhere
		// the enabled value alone decides.
		if(GameCanvas.currentArea == 2 && GameCanvas.activeQuest != 7 || GameCanvas.currentArea == 4 && GameCanvas.activeQuest != 21 || GameCanvas.currentArea == 3 && GameCanvas.activeQuest != 32) {
			return false;
		}

		return this.healthBar.enabled > 0;
	}

	public final void updateHealth() {
		if(this.isHealthActive()) {
			// Part 1 follows part 0 at the bar's offsets.
			this.parts[1].setPosition(this.parts[0].x + this.healthBar.offsetX, this.parts[0].y + this.healthBar.offsetY);
			this.parts[1].advance();
			// The bar is drawn only while health is left and a pest is present; during quest 21 it
			// sits 45 pixels higher.
			if(this.healthBar.value != 0 && this.hasPest()) {
				if(GameCanvas.activeQuest == 21) {
					this.drawHealth(this.parts[0].x, this.parts[0].y - 45, this.healthBar.value);
				} else {
					this.drawHealth(this.parts[0].x, this.parts[0].y, this.healthBar.value);
				}
			}

			this.parts[2].setPosition(this.parts[0].x, this.parts[0].y);
			if(this.healthBar.value != 0 && this.hasPest()) {
				this.parts[2].advance();
			}
		}
	}

	private void drawHealth(int posX, int posY, int value) {
		this.parts[1].getSprite().drawFrame(GameCanvas.graphics, 12, posX, posY, 0);
		GameCanvas.setColor(value > 160 ? 65280 : value > 80 ? 16776960 : 16711680);
		// The width scales 240 to 30 pixels, so 120 gives 15, and the bar starts 15 left of posX,
		// so a full bar is centred. The colour changes above 160 and above 80.
		GameCanvas.fillRectMirrored(GameCanvas.graphics, posX - 15, posY, value * 30 / 240, 3);
	}

	public final void setHealthState(int value) {
		this.healthBar.state = value;
		// State 2 refills health to 240, plays animation 1 once on part 1 and lowers the shared
		// pest count.
		if(value == 2) {
			this.healthBar.value = 240;
			this.parts[1].setAnimation(1, 1);
			if(this.type == 3) {
				GameCanvas.drawUnitStatus(this.tableIndex);
			}

			this.setPartVariant(0);
			activePests--;
			GameCanvas.levelCleared = false;
		}
	}

	/**
	 * Alert 2 hides part 2 and keeps tickPest from starting it again, since tickPest starts it
	 * only at alert 0.
	 */
	public final void dismissAlert() {
		this.healthBar.alert = 2;
		this.setAnim(2, -1, -1);
	}

	public final boolean hasPest() {
		return this.healthBar.state == 3 || this.healthBar.state == 1;
	}

	private void tickPest() {
		// Outside a valid quest, or once the quest state passes 4, the state is forced to 0 and
		// part 1 hidden on every call.
		if(!GameCanvas.isValidTask(GameCanvas.activeQuest) || GameCanvas.questStates[GameCanvas.activeQuest] > 4) {
			this.healthBar.state = 0;
			this.setAnim(1, -1, 1);
		}

		if(this.healthBar.state == 0) {
			// A healthbar alert starts at random, about 4 chances in 1000 per call, or at once
			// when none are running. It requires health left, fewer than 4 running, and a phase of
			// kind 4. activePests counts active alerts across all units.
			if((GameCanvas.randomRange(0, 1000) < 4 || activePests == 0) && this.healthBar.value > 0 && activePests < 4 && GameCanvas.isValidTask(GameCanvas.activeQuest) && GameCanvas.questStates[GameCanvas.activeQuest] == 4) {
				this.parts[1].setAnimation(0, 1);
				this.healthBar.state = 1;
				// With levelCleared set, the unit's first alert also starts part 2 once; alert 1
				// keeps it from restarting.
				if(GameCanvas.levelCleared && this.healthBar.alert == 0) {
					this.healthBar.alert = 1;
					this.setAnim(2, 2, -1);
				}

				activePests++;
			}
		} else if(this.healthBar.state == 1) {
			// Draining starts only after the part 1 animation has finished.
			if(this.parts[1].isDone()) {
				this.parts[1].setAnimation(2, -1);
				this.healthBar.state = 3;
			}
		} else if(this.healthBar.state == 3) {
			// In state 3 health drains one unit per call. At 0 the unit is knocked out: tree
			// units switch to state 6, buildings have progress forced to 6, and activePests drops by
			// one.
			if(this.healthBar.value > 0) {
				// At one per call, full health of 240 lasts 240 calls.
				this.healthBar.value--;
				if(this.healthBar.value == 0) {
					this.parts[1].setAnimation(3, 1);
					this.healthBar.state = 0;
					if(this.type == 3) {
						GameCanvas.drawUnitItem(this.tableIndex, this.buildState.progress);
					}

					// Part 2 is hidden again if it had been started.
					if(GameCanvas.levelCleared && this.parts[2] != null) {
						this.setAnim(2, -1, -1);
					}

					if(this.type == 6) {
						this.setPartVariant(0);
						this.setCycleState(6);
						activePests--;
						GameCanvas.drawUnitBodies(this.tableIndex);
					} else {
						this.setPartVariant(0);
						this.buildState.progress = 6;
						activePests--;
					}

					// Knockouts during quests 7, 21 and 32 count toward goal1Count for that quest.
					if(GameCanvas.activeQuest == 7 || GameCanvas.activeQuest == 21 || GameCanvas.activeQuest == 32) {
						GameCanvas.goal1Count[GameCanvas.activeQuest]++;
					}
				}
			}
		} else if(this.healthBar.state == 2 && this.parts[1].isDone()) {
			// State 2 returns to 0 once the part 1 animation finishes.
			this.healthBar.state = 0;
			this.parts[1].setAnimation(3, 1);
		}
	}

	public final void setIdleStep(int value) {
		if(value == 0) {
			this.setAnim(0, 0, -1);
		} else {
			this.setAnim(0, 1, -1);
		}
	}

	/**
	 * Draws sheet 11 with part 0's variant and frame, then restores the sheet's variant.
	 */
	public final void drawSoil() {
		int oldVariant = GameCanvas.sprites[11].getVariant();
		GameCanvas.sprites[11].setVariant(this.parts[0].getVariant());
		TileLayers.drawSprites(0, GameCanvas.sprites[11], this.parts[0].getFrame(), this.pixelX, this.pixelY, 0);
		GameCanvas.sprites[11].setVariant(oldVariant);
	}

	public final void setPartVariant(int value) {
		if(this.parts != null) {
			this.parts[0].setVariant(value);
		}
	}

	private void layoutPlot() {
		this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
	}

	/**
	 * Column 3 of the unitType row; unitType must be set first, because it starts at -1.
	 */
	public final int cropValue() {
		return GameCanvas.cropTable[this.buildState.unitType][3];
	}

	/**
	 * Indexes 0 to 19 map to the consecutive text ids 1039 to 1058, so index 5 gives 1044; other
	 * indexes give null.
	 */
	public static String buildName(int index) {
		String result = null;
		switch(index) {
		case 0:
			result = GameCanvas.lookupText(1039, 1);
			break;
		case 1:
			result = GameCanvas.lookupText(1040, 1);
			break;
		case 2:
			result = GameCanvas.lookupText(1041, 1);
			break;
		case 3:
			result = GameCanvas.lookupText(1042, 1);
			break;
		case 4:
			result = GameCanvas.lookupText(1043, 1);
			break;
		case 5:
			result = GameCanvas.lookupText(1044, 1);
			break;
		case 6:
			result = GameCanvas.lookupText(1045, 1);
			break;
		case 7:
			result = GameCanvas.lookupText(1046, 1);
			break;
		case 8:
			result = GameCanvas.lookupText(1047, 1);
			break;
		case 9:
			result = GameCanvas.lookupText(1048, 1);
			break;
		case 10:
			result = GameCanvas.lookupText(1049, 1);
			break;
		case 11:
			result = GameCanvas.lookupText(1050, 1);
			break;
		case 12:
			result = GameCanvas.lookupText(1051, 1);
			break;
		case 13:
			result = GameCanvas.lookupText(1052, 1);
			break;
		case 14:
			result = GameCanvas.lookupText(1053, 1);
			break;
		case 15:
			result = GameCanvas.lookupText(1054, 1);
			break;
		case 16:
			result = GameCanvas.lookupText(1055, 1);
			break;
		case 17:
			result = GameCanvas.lookupText(1056, 1);
			break;
		case 18:
			result = GameCanvas.lookupText(1057, 1);
			break;
		case 19:
			result = GameCanvas.lookupText(1058, 1);
			break;
		default:
			break;
		}

		return result;
	}

	final void setBuildProgress(int value) {
		this.buildState.progress = value;
	}

	final void setBuildStepValue(byte value) {
		this.buildState.stage = value;
	}

	/**
	 * Column 2 of the unitType row, scaled by 1000, is the step time for progress 0 to 3;
	 * finishTimeFor reads column 5 for progress 4 and 5.
	 */
	static int stepTimeFor(int unitType) {
		return GameCanvas.cropTable[unitType][2] * 1000;
	}

	static int finishTimeFor(int unitType) {
		return GameCanvas.cropTable[unitType][5] * 1000;
	}

	/**
	 * The timer starts at the given value rather than at 0.
	 */
	final void startBuild(int unitType, int unused, long timer) {
		this.buildState.unitType = unitType;
		this.buildState.stepTime = stepTimeFor(unitType);
		this.buildState.finishTime = finishTimeFor(unitType);
		this.buildState.timer = timer;
	}

	final void restartBuild(int stepTime, int finishTime, int unused, long unusedTimer) {
		this.buildState.stepTime = stepTime;
		this.buildState.finishTime = finishTime;
		this.buildState.timer = 0L;
	}

	/**
	 * Progress 0 to 3 maps to stage 3, and 4 to 6 to the same stage; other values leave stage
	 * unchanged. update and draw call this each frame.
	 */
	final void setBuildStage(int progress) {
		switch(progress) {
		case 0:
		case 1:
		case 2:
		case 3:
			this.buildState.stage = 3;
			return;
		case 4:
			this.buildState.stage = 4;
			return;
		case 5:
			this.buildState.stage = 5;
			return;
		case 6:
			this.buildState.stage = 6;
			break;
		default:
			break;
		}
	}

	/**
	 * An unknown unitType returns -1, which makes update and draw skip the sprite.
	 */
	final int spriteIndexForBuild() {
		switch(this.buildState.unitType) {
		case 0:
			return 12;
		case 1:
			return 13;
		case 2:
			return 21;
		case 3:
			return 22;
		case 4:
			return 20;
		case 5:
			return 28;
		case 6:
			return 24;
		case 7:
			return 25;
		case 8:
			return 23;
		case 9:
			return 19;
		case 10:
			return 60;
		case 11:
			return 61;
		case 12:
			return 62;
		case 13:
			return 63;
		case 14:
			return 64;
		case 15:
			return 65;
		case 16:
			return 66;
		case 17:
			return 68;
		case 18:
			return 69;
		case 19:
			return 70;
		case 20:
			return 87;
		default:
			return -1;
		}
	}

	public final int advanceBuildStep() {
		return this.advanceBuild();
	}

	/**
	 * Progress runs at two rates with surplus time carried forward: with stepTime 1000 and
	 * finishTime 1000, a timer of 3500 at progress 2 ends at progress 5 with 500 left. Progress
	 * stops at 6, which clears the timer and ticks achievement 25 on the farm. Both times start at
	 * -1 and must be set by startBuild or restartBuild first.
	 */
	private int advanceBuild() {
		int progress = this.buildState.progress;
		if(this.buildState.stage == 3) {
			// elapsed counts only while the stage is 3.
			this.buildState.elapsed += GameCanvas.frameMillis;
		}

		if(progress < 6) {
			this.buildState.timer += GameCanvas.frameMillis;
		}

		while(progress < 4 && this.buildState.timer >= this.buildState.stepTime) {
			progress++;
			this.buildState.timer -= this.buildState.stepTime;
		}

		while(progress >= 4 && this.buildState.timer >= this.buildState.finishTime) {
			progress++;
			this.buildState.timer -= this.buildState.finishTime;
			if(progress >= 6) {
				progress = 6;
				this.buildState.timer = 0L;
				if(GameCanvas.isOnFarm()) {
					GameCanvas.tickAchievement(25);
				}
			}
		}

		this.buildState.progress = progress;
		return this.buildState.progress;
	}

	final void resetBuildTimer() {
		this.buildState.timer = 0L;
	}

	/**
	 * Progress 0 to 6 maps to the same frame, anything above 6 to frame 6, and a negative value to
	 * -1.
	 */
	static int toBuildFrame(int progress) {
		if(progress >= 6) {
			progress = 6;
		}

		switch(progress) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		default:
			return -1;
		}
	}

	public final boolean hasType(int value) {
		return this.type == value;
	}

	public final boolean isType(int unusedType, int unusedKind) {
		return this.type == 2 && this.kind == 12;
	}

	/**
	 * animalStat column 7, scaled by 60000, is the time for stages 1 to 2 and 2 to 3;
	 * firstStageTime uses column 5 for stage 0 to 1.
	 */
	private int nextStageTime() {
		return GameCanvas.animalStat(this.kind, 7) * 60000;
	}

	public final int firstStageTime() {
		return GameCanvas.animalStat(this.kind, 5) * 60000;
	}

	public final void setAutoFlag(boolean value) {
		this.slot.autoFlag = value;
	}

	private boolean isTrainee() {
		return this.kind == 12;
	}

	public final void addTimestamp(long value) {
		this.slot.timestamp += value;
	}

	/**
	 * Unlike the stageChanged path in advance, stage 2 plays animation 11 here, stage 3 gets no
	 * animation, and stageChanged is not raised.
	 */
	public final void showStage(int value) {
		this.slot.stage = value;
		if(this.slot.stage == 0) {
			this.setAnim(1, -1, -1);
		} else if(this.slot.stage == 1) {
			this.setAnim(1, 0, -1);
		} else if(this.slot.stage == 2) {
			this.setAnim(1, 11, -1);
		}
	}

	public static void queueUnit(int index) {
		// No more than 100 indices can be queued before the queue next empties and resets.
		queue[queueTail++] = (short)index;
	}

	public static boolean noQueued() {
		return queueTail == 0;
	}

	/**
	 * Tiles outside the map, and any lookup that throws, count as blocked.
	 */
	private static boolean isOpenTile(int column, int row) {
		if(column >= 0 && row >= 0) {
			if(column < GameCanvas.mapSize && row < GameCanvas.mapSize) {
				try {
					// collisionMap has one entry per 2x2 tile block. Tile (5,3) reads block (2,1).
					return GameCanvas.collisionMap[(row >> 1) * (GameCanvas.mapSize >> 1) + (column >> 1)] == 0;
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Runs one step of a type 2 unit's idle or wander behaviour. The idle animation depends on
	 * grade: 1 gives 0, 2 gives 2, and 3 or more gives 4. Action 1 wanders to a neighbouring
	 * column, one pixel per axis per call; actions 3 and 5 fall back to the previous action.
	 */
	private void walkPath() {
		int anim = 0;
		if(this.slot.level == 1) {
			anim = 0;
		} else if(this.slot.level == 2) {
			anim = 2;
		} else if(this.slot.level >= 3) {
			anim = 4;
		}

		if((this.state & 4) == 0) {
			this.setAction(2);
		}

		if(this.slot.action == 2 && this.slot.stage == 0 && GameCanvas.ringUnitId != this.tableIndex) {
			// A kind 12 unit in stage 0 with autoFlag set, and not the ringUnitId unit, starts
			// wandering on a roll below 3 of 100.
			if(this.slot.autoFlag && this.kind == 12 && GameCanvas.randomRange(0, 100) < 3) {
				this.setAction(1);
			}
		}

		if(this.slot.action == 1) {
			// A stage change, or becoming the ringUnitId unit, stops wandering, though this call
			// still finishes the step below.
			if(this.slot.stage != 0 || GameCanvas.ringUnitId == this.tableIndex) {
				this.setAction(2);
				this.slot.walking = false;
			}

			// The footprint is cleared before moving and marked again at the end, so the map's
			// occupancy follows the unit each call.
			GameCanvas.clearTiles(this);
			if(!this.slot.walking) {
				this.slot.direction = GameCanvas.randomRange(5, 7);
				int walkAnim = -1;
				// Direction 6 targets the column to the left with animation 7, and 5 the column to
				// the right with animation 8; any other value keeps the current tile as target
				// with animation -1. Grade 2 adds 2 and grade 3 or more adds 4.
				if(this.slot.direction == 6) {
					walkAnim = 7;
				} else if(this.slot.direction == 5) {
					walkAnim = 8;
				}

				if(this.slot.level >= 2) {
					walkAnim += 2;
				}

				if(this.slot.level >= 3) {
					walkAnim += 2;
				}

				this.setAnim(0, walkAnim, -1);
				if(this.slot.nextHeading != this.slot.direction) {
					this.slot.nextHeading = this.slot.direction;
				}

				if(this.slot.heading != this.slot.nextHeading) {
					this.slot.heading = this.slot.nextHeading;
				}

				int targetX = this.tileX;
				int targetY = this.tileY;
				switch(this.slot.nextHeading) {
				case 5:
					targetX++;
					break;
				case 6:
					targetX--;
					break;
				default:
					break;
				}

				if(isOpenTile(targetX, targetY)) {
					this.slot.targetTileX = targetX;
					this.slot.targetTileY = targetY;
					// With mapOriginX 0 and tileStepX 8, tile (3, 2) has x = (2 + 3) * 8 = 40.
					this.slot.targetPixelX = GameCanvas.mapOriginX + (this.slot.targetTileY + this.slot.targetTileX) * GameCanvas.tileStepX;
					this.slot.targetPixelY = GameCanvas.mapOriginY + (this.slot.targetTileY - this.slot.targetTileX) * GameCanvas.tileStepY;
					this.slot.walking = true;
				}
			} else if(this.slot.walking) {
				int deltaX = this.slot.targetPixelX - this.pixelX;
				int deltaY = this.slot.targetPixelY - this.pixelY;
				// A squared gap above 3 means a gap of at least 2 pixels, so the unit steps one
				// pixel; a gap of 1 snaps to the target.
				if(deltaX * deltaX > 3) {
					this.pixelX += deltaX > 0 ? 1 : -1;
				} else {
					this.pixelX = this.slot.targetPixelX;
				}

				if(deltaY * deltaY > 3) {
					this.pixelY += deltaY > 0 ? 1 : -1;
				} else {
					this.pixelY = this.slot.targetPixelY;
				}

				// On arrival the tile position is updated and the unit returns to action 2.
				if(this.pixelY == this.slot.targetPixelY && this.slot.targetPixelX == this.pixelX) {
					this.tileX = this.slot.targetTileX;
					this.tileY = this.slot.targetTileY;
					this.slot.walking = false;
					this.setAction(2);
				}
			}

			GameCanvas.markFootprint(this);
			return;
		}

		if(this.slot.action == 2) {
			this.setAnim(0, anim, -1);
			return;
		}

		if(this.slot.action == 3) {
			this.setAction(this.slot.prevAction);
			this.setAnim(0, anim, -1);
			return;
		}

		if(this.slot.action == 5) {
			this.setAction(this.slot.prevAction);
			this.setAnim(0, anim, -1);
		}
	}

	public final void resetToIdle() {
		this.resetStats();
		this.setAction(2);
		this.slot.direction = -1;
	}

	public final boolean isLastStage() {
		return this.slot.stage == 3;
	}

	public final boolean hasStage() {
		return this.slot.stage != 0;
	}

	public final void resetStage() {
		this.slot.stage = 0;
		this.slot.stageChanged = true;
		this.resetStageTimer();
		this.setAction(2);
	}

	public final int animalValue() {
		return GameCanvas.animalTable[GameCanvas.findAnimalRow(this.kind)][4] * this.slot.level;
	}

	private void layoutAnimal() {
		if(this.parts == null) {
			return;
		}

		switch(this.kind) {
		case 4:
			this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY - 20);
			return;
		case 12:
			this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
			this.parts[1].setPosition(this.pixelX - GameCanvas.viewX + 1, this.pixelY - GameCanvas.viewY - 12);
			break;
		default:
			break;
		}
	}

	/**
	 * Only type 2 has a slot. The previous action is kept so walkPath can return to it after
	 * actions 3 and 5.
	 */
	public final void setAction(int action) {
		if(this.type != 2) {
			return;
		}

		this.slot.prevAction = this.slot.action;
		this.slot.action = action;
	}

	/**
	 * Kinds other than 4 and 12 pass sound id -1.
	 */
	public final void playKindSound() {
		int soundId = -1;
		switch(this.kind) {
		case 4:
			soundId = 11;
			break;
		case 12:
			switch(this.subKind) {
			case 39:
				soundId = 26;
				break;
			default:
				soundId = 9;
				break;
			}
			break;
		default:
			break;
		}

		GameCanvas.playSound(soundId, 1);
	}

	public final void setGrade(int value) {
		this.slot.level = value;
		GameCanvas.drawUnitBodies(this.tableIndex);
	}

	public final int getGrade() {
		return this.slot.level;
	}

	/**
	 * Raising the grade clears bit 1 (value 2) of state.
	 */
	public final void incrementGrade() {
		this.slot.level++;
		this.state &= ~2;
		GameCanvas.drawUnitBodies(this.tableIndex);
	}

	public final void resetStageTimer() {
		this.slot.timestamp = 0L;
	}

	public final void setStage(int value) {
		this.slot.stage = value;
		this.slot.stageChanged = true;
	}

	/**
	 * Only units with a stats array, which only kind 12 gets, are reset.
	 */
	void resetStats() {
		if(this.slot.stats != null) {
			this.slot.stats[0] = 2;
			this.slot.stats[1] = 1;
			this.slot.stats[2] = 10;
			this.slot.stats[3] = 60;
		}
	}

	/**
	 * Kind 4 uses sheet 4 and kind 12 the sheet named by subKind, each with a hidden second part
	 * from sheet 8, and part 0 has hold() applied. Other kinds get no parts.
	 */
	private void initParts() {
		switch(this.kind) {
		case 4:
			this.parts = new Menu[2];
			this.initPart(GameCanvas.sprites[4], 0);
			this.initPart(GameCanvas.sprites[8], 1);
			this.setAnim(0, 0, -1);
			this.setAnim(1, -1, -1);
			this.parts[0].hold();
			return;
		case 12:
			if(this.subKind == 0) {
				chosen: {
					// When GameCanvas.forceDefaultAnimalSprite is set or the read throws, subKind falls back to 38. Otherwise
					// the area and the last task started (hoverIndex2) pick 39 or 38.
					if(!GameCanvas.forceDefaultAnimalSprite) {
						try {
							int record = GameCanvas.lastQuest;
							if(GameCanvas.currentArea == 5 && (record == 35 || record == -1)
									|| GameCanvas.currentArea == 2 && (record == 30 || record == 31 || record == -1 || record == 35)) {
								this.subKind = 39;
								break chosen;
							}

							this.subKind = 38;
							break chosen;
						} catch (Exception ignored) {
						}
					}

					this.subKind = 38;
				}
			}

			this.parts = new Menu[2];
			this.initPart(GameCanvas.sprites[this.subKind], 0);
			this.initPart(GameCanvas.sprites[8], 1);
			this.setAnim(0, 0, -1);
			this.setAnim(1, -1, -1);
			this.parts[0].setVariant(1);
			this.parts[0].hold();
			break;
		default:
			break;
		}
	}

	/**
	 * Column 6 of the kind's building row scaled by 60000; frameTimeNeeded returns the same value.
	 */
	private long frameDuration() {
		return GameCanvas.buildingTable[GameCanvas.findBuildingRow(this.kind)][6] * 60000;
	}

	/**
	 * countChanged is raised only on a real change, so advance recomputes the animation only then.
	 */
	private void setFrameStatus(int status) {
		if(this.frames.status != status) {
			this.frames.countChanged = true;
			this.frames.status = status;
		}
	}

	public final boolean isFrameTimeUp() {
		return this.frames.status == 2;
	}

	public final int getFrameState() {
		return this.frames.frameState;
	}

	public final void setFrameState(int value) {
		this.frames.frameState = value;
	}

	public final boolean hasFrames() {
		return this.frames.count > 0;
	}

	public final int getFrameCount() {
		return this.frames.count;
	}

	public final int frameTimeNeeded() {
		return GameCanvas.buildingTable[GameCanvas.findBuildingRow(this.kind)][6] * 60000;
	}

	/**
	 * Done once the count reaches frameTotal, column 7 of the kind's row.
	 */
	public final boolean isFramesDone() {
		return this.frames.count >= this.frameTotal();
	}

	public final int frameTotal() {
		return GameCanvas.buildingTable[GameCanvas.findBuildingRow(this.kind)][7];
	}

	/**
	 * Only shelter kinds have a value: column 5 times the count.
	 */
	public final int framesValue() {
		int result = 0;
		if(GameCanvas.isShelterKind(this.kind)) {
			result = GameCanvas.buildingTable[GameCanvas.findBuildingRow(this.kind)][5] * this.frames.count;
		}

		return result;
	}

	public final boolean isEmptyFrames() {
		return this.frames.count <= 0;
	}

	/**
	 * Saves grade, flags, state and timestamp into the first free row and counts it. When every
	 * row is in use, nothing is stored.
	 */
	public final void storeUnit(Unit unit) {
		for(int i = 0; i < this.frames.storedUnits.length; i++) {
			if(this.frames.storedUnits[i][0] != 1) {
				this.frames.storedUnits[i][0] = 1;
				this.frames.storedUnits[i][1] = unit.slot.level;
				this.frames.storedUnits[i][2] = unit.flags;
				this.frames.storedUnits[i][3] = unit.state;
				this.frames.storedTimes[i] = unit.slot.timestamp;
				this.frames.count++;
				this.frames.countChanged = true;
				// A count of 1 means the rows were empty, so the first arrival starts timing from
				// 0.
				if(this.frames.count <= 1) {
					this.frames.count = 1;
					this.setFrameStatus(1);
					this.frames.timestamp = 0L;
					this.frames.stateChanged = true;
				}

				GameCanvas.drawUnitParts(this.tableIndex);
				return;
			}
		}
	}

	/**
	 * Returns the first occupied row, or -1 when every row is free.
	 */
	public final int findStoredSlot() {
		for(int i = 0; i < this.frames.storedUnits.length; i++) {
			if(this.frames.storedUnits[i][0] == 1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Copies a row back into unit: the saved state replaces every state bit, and then the stage is
	 * reset to 0 and bit 3 cleared. The row stays occupied until releaseSlot clears it.
	 */
	public final void restoreUnit(int index, Unit unit) {
		unit.setGrade(this.frames.storedUnits[index][1]);
		unit.flags = (byte)this.frames.storedUnits[index][2];
		unit.state = this.frames.storedUnits[index][3];
		unit.slot.timestamp = this.frames.storedTimes[index];
		unit.setStage(0);
		unit.setWaiting(false);
	}

	/**
	 * When the count reaches 0, the status becomes 4 and timing stops.
	 */
	public final void releaseSlot(int index) {
		this.frames.storedUnits[index][0] = 0;
		this.frames.count--;
		this.frames.countChanged = true;
		if(this.frames.count <= 0) {
			this.frames.count = 0;
			this.setFrameStatus(4);
		}

		GameCanvas.drawUnitParts(this.tableIndex);
	}

	/**
	 * Restarts timing from 0 without touching the count.
	 */
	public final void startFrames() {
		this.frames.status = 1;
		this.frames.timestamp = 0L;
		this.frames.stateChanged = true;
	}

	private void layoutFrames() {
		if(this.parts == null) {
			return;
		}

		// Part 2 sits 257 pixels to the right of part 1.
		this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
		if(this.parts.length >= 3) {
			this.parts[2].setPosition(this.pixelX - GameCanvas.viewX + 257, this.pixelY - GameCanvas.viewY);
		}
	}

	/**
	 * Slot 0 stays empty. Part 1 uses sheet 2 here and sheet 32 in setFinished, with a sheet-8
	 * part in slot 2.
	 */
	private void setPrepared() {
		this.frames.count = 0;
		this.frames.status = 4;
		this.frames.timestamp = 0L;
		this.parts = new Menu[3];
		this.initPart(GameCanvas.sprites[2], 1);
		this.initPart(GameCanvas.sprites[8], 2);
		this.setAnim(1, 0, -1);
	}

	private void setFinished() {
		this.frames.count = 0;
		this.frames.status = 4;
		this.frames.timestamp = 0L;
		this.parts = new Menu[3];
		this.initPart(GameCanvas.sprites[32], 1);
		this.initPart(GameCanvas.sprites[8], 2);
		this.setAnim(1, 0, -1);
	}

	/**
	 * Starts a fresh round at state 1 with the timer at 0 and every yield modifier cleared; rounds
	 * and finished are kept.
	 */
	private void resetCycle() {
		this.treeCycle.timer = 0;
		this.treeCycle.state = 1;
		this.treeCycle.open = false;
		this.treeCycle.boosted = false;
		this.treeCycle.halved = false;
		this.treeCycle.nullified = false;
	}

	/**
	 * In mode 1 the boost jumps straight to state 7. Otherwise it closes the window and sets
	 * boosted, which doubles harvestYield and keeps the window from reopening for the rest of the
	 * round.
	 */
	public final void applyBoost() {
		if(this.mode == 1) {
			this.setCycleState(7);
			this.showCycleState(7);
			this.treeCycle.timer = 0;
			GameCanvas.drawUnitBodies(this.tableIndex);
			return;
		}

		this.treeCycle.open = false;
		this.treeCycle.boosted = true;
		GameCanvas.drawUnitBodies(this.tableIndex);
	}

	/**
	 * In mode 1 harvesting returns the cycle to state 1; otherwise it counts a round, as leaving
	 * state 5 does in advance.
	 */
	public final void finishHarvest() {
		if(this.mode == 1) {
			this.setCycleState(1);
			this.showCycleState(1);
			GameCanvas.drawUnitBodies(this.tableIndex);
			this.treeCycle.timer = 0;
			return;
		}

		this.treeCycle.rounds++;
		if(this.treeCycle.rounds >= GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][6]) {
			this.treeCycle.finished = true;
			this.treeCycle.state = 6;
			return;
		}

		this.resetCycle();
	}

	/**
	 * Times from the kind's row scaled by 60000: column 7 for ready, 9 for the window start, 10
	 * for its length, 8 for both states 3 and 4, and 11 for rest.
	 */
	private void loadCycleTimes() {
		this.treeCycle.readyTime = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][7] * 60000;
		this.treeCycle.windowStart = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][9] * 60000;
		this.treeCycle.windowLength = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][10] * 60000;
		this.treeCycle.slowTime = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][8] * 60000;
		this.treeCycle.fadeTime = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][8] * 60000;
		this.treeCycle.restTime = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][11] * 60000;
	}

	public final boolean isHarvestable() {
		return this.treeCycle.open || this.treeCycle.state == 2;
	}

	/**
	 * The boost doubles before the halving, so base 10 boosted and halved gives 10, and base 5
	 * halved gives 2; nullified always ends with 0.
	 */
	public final int harvestYield() {
		int amount = GameCanvas.treeTable[GameCanvas.findTreeRow(this.kind)][5];
		if(this.treeCycle.boosted) {
			amount <<= 1;
		}

		if(this.treeCycle.halved) {
			amount /= 2;
		}

		if(this.treeCycle.nullified) {
			amount = 0;
		}

		return amount;
	}

	private void layoutTree() {
		if(this.parts == null) {
			return;
		}

		this.showCycleState(this.treeCycle.state);
		this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
		// Kind 20 draws part 1 25 pixels above part 0, and other kinds draw it 37 above.
		if(this.kind == 20) {
			this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY - 25);
			return;
		}

		this.parts[1].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY - 37);
	}

	public final void setCycleTimer(int value) {
		this.treeCycle.timer = value;
	}

	/**
	 * State 1 sets part 1 to animation 8 and part 0 to 4 when boosted or 0 otherwise; state 2 sets
	 * part 0 to 0 and leaves part 1 as it is.
	 */
	private void showCycleState(int cycleState) {
		switch(cycleState) {
		case 1:
			this.setAnim(1, 8, -1);
			if(this.treeCycle.boosted) {
				this.setAnim(0, 4, -1);
				return;
			}
			this.setAnim(0, 0, -1);
			return;
		case 2:
			this.setAnim(0, 0, -1);
			break;
		case 3:
			this.setAnim(0, 1, -1);
			return;
		case 4:
			this.setAnim(0, 2, -1);
			return;
		case 5:
			this.setAnim(0, 3, -1);
			return;
		case 6:
			this.setAnim(0, 5, -1);
			return;
		case 7:
			this.setAnim(0, 4, -1);
			return;
		default:
			break;
		}
	}

	private void setCycleState(int cycleState) {
		this.treeCycle.state = cycleState;
	}

	private static int treeSprite(int kind) {
		int spriteIndex = -1;
		switch(kind) {
		case 15:
			spriteIndex = 44;
			break;
		case 16:
			spriteIndex = 45;
			break;
		case 19:
			spriteIndex = 47;
			break;
		case 20:
			spriteIndex = 46;
			break;
		case 25:
			spriteIndex = 53;
			break;
		default:
			break;
		}

		return spriteIndex;
	}

	/**
	 * advance stops adding time to the cycle timer while paused is set.
	 */
	private void pauseCycle() {
		this.treeCycle.paused = true;
		if(this.type == 2) {
			this.setAnim(1, -1, -1);
		}
	}

	/**
	 * Animated units test their part's box; static ones have the canvas compute their frame bounds
	 * into scratchBox.
	 */
	public final boolean isSpriteInView() {
		if(this.animIndex >= 0 && this.parts[0] != null) {
			return inView(this.boxFor(this.parts[0]));
		}

		GameCanvas.computeFrameBounds(GameCanvas.sprites[this.subKind], this.staticFrame, this.pixelX, this.pixelY, scratchBox);
		return inView(scratchBox);
	}

	/**
	 * Side 9 gives frame 5 and any other side 4; as a side effect, sheet 91 is set to variant 1.
	 */
	public final int facingFrame() {
		int part = 4;
		if(this.facingState.side == 9) {
			part++;
		}

		GameCanvas.sprites[91].setVariant(1);
		return part;
	}

	/**
	 * Footprint widths: kinds 3 and 7 are 10 tiles, kind 4 is 3, kind 5 and kinds 15, 16, 19, 20
	 * and 25 are 4, and every other kind is 1. initHeight matches except that kinds 33 to 36 and
	 * 60 are 2 tall.
	 */
	private static int initWidth(int kind) {
		int result;
		switch(kind) {
		case 0:
			result = 1;
			break;
		case 3:
			result = 10;
			break;
		case 4:
			result = 3;
			break;
		case 5:
			result = 4;
			break;
		case 7:
			result = 10;
			break;
		case 12:
			result = 1;
			break;
		case 15:
			result = 4;
			break;
		case 16:
			result = 4;
			break;
		case 19:
			result = 4;
			break;
		case 20:
			result = 4;
			break;
		case 25:
			result = 4;
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 60:
			result = 1;
			break;
		case 61:
			result = 1;
			break;
		default:
			result = 1;
			break;
		}

		return result;
	}

	private static int initHeight(int kind) {
		int result;
		switch(kind) {
		case 0:
			result = 1;
			break;
		case 3:
			result = 10;
			break;
		case 4:
			result = 3;
			break;
		case 5:
			result = 4;
			break;
		case 7:
			result = 10;
			break;
		case 12:
			result = 1;
			break;
		case 15:
			result = 4;
			break;
		case 16:
			result = 4;
			break;
		case 19:
			result = 4;
			break;
		case 20:
			result = 4;
			break;
		case 25:
			result = 4;
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 60:
			result = 2;
			break;
		case 61:
			result = 1;
			break;
		default:
			result = 1;
			break;
		}

		return result;
	}

	/**
	 * Anchor mode 2, which placeAt projects as a single tile, for kinds 3, 33 to 36 and 60; mode
	 * 1, the whole footprint, for every other kind.
	 */
	private static int initAnchorMode(int kind) {
		int result;
		switch(kind) {
		case 0:
			result = 1;
			break;
		case 3:
			result = 2;
			break;
		case 4:
		case 5:
			result = 1;
			break;
		case 7:
		case 12:
		case 15:
		case 16:
		case 19:
		case 20:
		case 25:
			result = 1;
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 60:
			result = 2;
			break;
		default:
			result = 1;
			break;
		}

		return result;
	}

	private void layoutSignpost() {
		if(this.parts == null) {
			return;
		}

		this.parts[0].setPosition(this.pixelX - GameCanvas.viewX, this.pixelY - GameCanvas.viewY);
	}

	/**
	 * Kinds 33 to 36 map to fixed animations. Kind 60 picks by side: 7 gives 1, 9 gives 0 and
	 * anything else 2.
	 */
	private int signpostAnim(int kind) {
		int result;
		switch(kind) {
		case 33:
			result = 3;
			break;
		case 34:
			result = 6;
			break;
		case 35:
			result = 5;
			break;
		case 36:
			result = 4;
			break;
		case 60:
			if(this.signpost.side == 7) {
				result = 1;
			} else if(this.signpost.side == 9) {
				result = 0;
			} else {
				result = 2;
			}
			break;
		default:
			result = 1;
			break;
		}

		return result;
	}

	/**
	 * Arms a move whose path the next updateMove call plans; earlier path data is dropped, and the
	 * target pixel comes from projectTilePair.
	 */
	public final void setMoveTarget(int targetTileX, int targetTileY) {
		this.moveState.active = true;
		this.moveState.stage = 0;
		this.moveState.targetTileX = targetTileX;
		this.moveState.targetTileY = targetTileY;
		int[] target = GameCanvas.projectTilePair(this.moveState.targetTileX, this.moveState.targetTileY);
		this.moveState.targetPixelX = target[0];
		this.moveState.targetPixelY = target[1];
		this.moveState.path = null;
		this.moveState.pathLength = -1;
		this.moveState.pathIndex = -1;
		this.moveState.nextTileX = -1;
		this.moveState.nextTileY = -1;
		this.moveState.savedCost = -1;
	}

	public final boolean isMoveActive() {
		return this.moveState.active;
	}

	/**
	 * Runs one step of a four-stage move per call: 0 plans, 1 walks tile by tile, 2 turns the
	 * animation to idle, and 3 clears the move. Each next tile is reserved by setting its cell to
	 * 2 after its old value is saved; on arrival that tile gets the saved value back before the
	 * next tile is reserved.
	 */
	public final void updateMove() {
		if(!this.moveState.active) {
			return;
		}

		switch(this.moveState.stage) {
		case 0:
			this.moveState.direction = this.dirTo(this.moveState.targetPixelX, this.moveState.targetPixelY);
			// Planning works on half-resolution coordinates (tile >> 1), and the found path is
			// copied out of the pathFinder.
			GameCanvas.pathFinder.findPath(this.tileX >> 1, this.tileY >> 1, 1, this.moveState.targetTileX >> 1, this.moveState.targetTileY >> 1);
			short[] found = GameCanvas.pathFinder.getPath();
			this.moveState.pathLength = GameCanvas.pathFinder.getPathLength();
			this.moveState.path = new short[this.moveState.pathLength];
			for(int i = 0; i < this.moveState.pathLength; i++) {
				this.moveState.path[i] = found[i];
			}

			// The walk starts at the second-to-last path entry and counts down to 0.
			this.moveState.pathIndex = this.moveState.pathLength - 2;
			if(this.moveState.pathIndex >= 0 && this.moveState.path != null && this.moveState.pathLength > 0) {
				// The starting tile is set to 0 unless its cell is 1.
				if(1 != GameCanvas.getCell(this.tileX, this.tileY, 1)) {
					GameCanvas.setTileBlocked(this.tileX, this.tileY, 0);
				}

				this.moveState.nextTileX = GameCanvas.indexToX(this.moveState.path[this.moveState.pathIndex]);
				this.moveState.nextTileY = GameCanvas.indexToY(this.moveState.path[this.moveState.pathIndex]);
				this.moveState.savedCost = GameCanvas.getCell(this.moveState.nextTileX, this.moveState.nextTileY, 1);
				GameCanvas.setTileBlocked(this.moveState.nextTileX, this.moveState.nextTileY, 2);
			}

			this.setMoveStage(1);
			return;
		case 1:
			if(this.moveState.pathIndex >= 0 && this.moveState.path != null && this.moveState.pathLength > 0) {
				int[] next = GameCanvas.projectTilePair(this.moveState.nextTileX, this.moveState.nextTileY);
				int nextX = next[0];
				int nextY = next[1];
				int direction = this.dirTo(nextX, nextY);
				// The animation follows the step direction, and for some steps also the move's
				// overall direction or the current animation. It uses animations 2 to 5, which
				// stage 2 maps back to 0 or 1.
				switch(direction) {
				case 0:
					if(4 == this.moveState.direction) {
						this.setAnim(0, 4, -1);
					} else if(5 == this.moveState.direction) {
						this.setAnim(0, 5, -1);
					} else if(0 == this.moveState.direction) {
						if(2 != this.getPartAnim(0) && 0 != this.getPartAnim(0) && 4 != this.getPartAnim(0)) {
							if(3 == this.getPartAnim(0) || 1 == this.getPartAnim(0) || 5 == this.getPartAnim(0)) {
								this.setAnim(0, 5, -1);
							}
						} else {
							this.setAnim(0, 4, -1);
						}
					}
					break;
				case 1:
					if(6 == this.moveState.direction) {
						this.setAnim(0, 2, -1);
					} else if(7 == this.moveState.direction) {
						this.setAnim(0, 3, -1);
					} else if(1 == this.moveState.direction) {
						if(2 != this.getPartAnim(0) && 0 != this.getPartAnim(0)) {
							if(3 == this.getPartAnim(0) || 1 == this.getPartAnim(0)) {
								this.setAnim(0, 3, -1);
							}
						} else {
							this.setAnim(0, 2, -1);
						}
					}
					break;
				case 2:
					if(6 == this.moveState.direction) {
						this.setAnim(0, 2, -1);
					} else if(4 == this.moveState.direction) {
						this.setAnim(0, 4, -1);
					} else if(2 == this.moveState.direction) {
						if(3 != this.getPartAnim(0) && 1 != this.getPartAnim(0) && 2 != this.getPartAnim(0) && 0 != this.getPartAnim(0)) {
							if(5 == this.getPartAnim(0) || 4 == this.getPartAnim(0)) {
								this.setAnim(0, 4, -1);
							}
						} else {
							this.setAnim(0, 2, -1);
						}
					}
					break;
				case 3:
					if(7 == this.moveState.direction) {
						this.setAnim(0, 3, -1);
					} else if(5 == this.moveState.direction) {
						this.setAnim(0, 3, -1);
					} else if(3 == this.moveState.direction) {
						if(3 != this.getPartAnim(0) && 1 != this.getPartAnim(0) && 2 != this.getPartAnim(0) && 0 != this.getPartAnim(0)) {
							if(5 == this.getPartAnim(0) || 4 == this.getPartAnim(0)) {
								this.setAnim(0, 5, -1);
							}
						} else {
							this.setAnim(0, 3, -1);
						}
					}
					break;
				case 4:
					this.setAnim(0, 4, -1);
					break;
				case 5:
					this.setAnim(0, 5, -1);
					break;
				case 6:
					this.setAnim(0, 2, -1);
					break;
				case 7:
					this.setAnim(0, 3, -1);
					break;
				default:
					break;
				}

				// Straight steps move 2 pixels, and diagonal ones 6 across and 3 vertically; once
				// a step would reach or pass the tile, the unit snaps onto it.
				switch(direction) {
				case 0:
					if(this.pixelY - 2 <= nextY) {
						this.pixelX = nextX;
						this.pixelY = nextY;
					} else {
						this.pixelY -= 2;
					}
					break;
				case 1:
					if(this.pixelY + 2 >= nextY) {
						this.pixelX = nextX;
						this.pixelY = nextY;
					} else {
						this.pixelY += 2;
					}
					break;
				case 2:
					if(this.pixelX - 2 <= nextX) {
						this.pixelX = nextX;
						this.pixelY = nextY;
					} else {
						this.pixelX -= 2;
					}
					break;
				case 3:
					if(this.pixelX + 2 >= nextX) {
						this.pixelX = nextX;
						this.pixelY = nextY;
					} else {
						this.pixelX += 2;
					}
					break;
				case 4:
					// From (100, 50) toward (88, 44) the unit first moves to (94, 47), then snaps,
					// since 94 - 6 is not above 88.
					if(this.pixelX - 6 > nextX && this.pixelY - 3 > nextY) {
						this.pixelX -= 6;
						this.pixelY -= 3;
					} else {
						this.pixelX = nextX;
						this.pixelY = nextY;
					}
					break;
				case 5:
					if(this.pixelX + 6 < nextX && this.pixelY - 3 > nextY) {
						this.pixelX += 6;
						this.pixelY -= 3;
					} else {
						this.pixelX = nextX;
						this.pixelY = nextY;
					}
					break;
				case 6:
					if(this.pixelX - 6 > nextX && this.pixelY + 3 < nextY) {
						this.pixelX -= 6;
						this.pixelY += 3;
					} else {
						this.pixelX = nextX;
						this.pixelY = nextY;
					}
					break;
				case 7:
					if(this.pixelX + 6 < nextX && this.pixelY + 3 < nextY) {
						this.pixelX += 6;
						this.pixelY += 3;
					} else {
						this.pixelX = nextX;
						this.pixelY = nextY;
					}
					break;
				default:
					break;
				}

				if(this.pixelX == nextX && this.pixelY == nextY) {
					this.setPositionOf(this.moveState.nextTileX, this.moveState.nextTileY);
					this.moveState.pathIndex--;
					if(this.moveState.pathIndex >= 0) {
						GameCanvas.setTileBlocked(this.tileX, this.tileY, this.moveState.savedCost);
						this.moveState.nextTileX = GameCanvas.indexToX(this.moveState.path[this.moveState.pathIndex]);
						this.moveState.nextTileY = GameCanvas.indexToY(this.moveState.path[this.moveState.pathIndex]);
						this.moveState.savedCost = GameCanvas.getCell(this.moveState.nextTileX, this.moveState.nextTileY, 1);
						GameCanvas.setTileBlocked(this.moveState.nextTileX, this.moveState.nextTileY, 2);
					}
				}
			}

			// Also reached at once when planning gave no path: the unit's tile gets its saved
			// value back unless its cell is 1, and the move goes on to stage 2.
			if(this.moveState.pathIndex < 0) {
				if(1 != GameCanvas.getCell(this.tileX, this.tileY, 1)) {
					GameCanvas.setTileBlocked(this.tileX, this.tileY, this.moveState.savedCost);
				}

				this.moveState.pathIndex = -1;
				this.moveState.pathLength = 0;
				this.moveState.path = null;
				this.setMoveStage(2);
				return;
			}
			break;
		case 2:
			// Animations 2 and 4 settle to 0, and 3 and 5 to 1.
			int anim = this.getPartAnim(0);
			switch(anim) {
			case 2:
				this.setAnim(0, 0, -1);
				break;
			case 3:
				this.setAnim(0, 1, -1);
				break;
			case 4:
				this.setAnim(0, 0, -1);
				break;
			case 5:
				this.setAnim(0, 1, -1);
				break;
			default:
				break;
			}

			this.setMoveStage(3);
			return;
		case 3:
			this.moveState.active = false;
			this.moveState.stage = -1;
			this.moveState.path = null;
			this.moveState.pathLength = -1;
			this.moveState.pathIndex = -1;
			this.moveState.nextTileX = -1;
			this.moveState.nextTileY = -1;
			this.moveState.savedCost = -1;
			// In area 2 during quest 12 the walker removes itself: its tiles are cleared and its
			// slot is emptied.
			if(GameCanvas.currentArea == 2 && GameCanvas.activeQuest == 12) {
				GameCanvas.units[this.tableIndex].clearTiles();
				GameCanvas.units[this.tableIndex] = null;
			}
			break;
		default:
			break;
		}
	}

	// Direction from the unit's pixel position to the given point; -1 when already there.
	private int dirTo(int targetX, int targetY) {
		// 0 means only a smaller y, 1 only a larger y, 2 only a smaller x, 3 only a larger x; 4
		// both smaller, 5 larger x with smaller y, 6 smaller x with larger y, and 7 both larger.
		return targetX > this.pixelX ? (targetY > this.pixelY ? 7 : (targetY < this.pixelY ? 5 : 3)) : (targetX < this.pixelX ? (targetY > this.pixelY ? 6 : (targetY < this.pixelY ? 4 : 2)) : (targetY > this.pixelY ? 1 : (targetY < this.pixelY ? 0 : -1)));
	}

	private void setMoveStage(int stage) {
		this.moveState.stage = stage;
	}

	// Rank of this unit among the units of its kind (0 = first), and how many of the linked
	// units it serves; the canvas's rank bookkeeping (rebalanceGroup, balance, linkToBuilding,
	// unlinkFromBuilding) keeps both, and the save stores them for the mapped kinds.
	private int rankIndex;
	private int rankPosition;

	public final int getRank() {
		return this.rankIndex;
	}

	public final void setRank(int value) {
		this.rankIndex = value;
	}

	public final int getPosition() {
		return this.rankPosition;
	}

	public final void setPosition(int value) {
		this.rankPosition = value;
	}

	// One more linked unit is served by this one.
	public final void promote() {
		this.rankPosition++;
	}

	// One linked unit fewer is served by this one.
	public final void demote() {
		this.rankPosition--;
	}

	// Serves its full share of three linked units, so linkToBuilding passes it over.
	public final boolean isShareFull() {
		return this.rankPosition >= 3;
	}

	// Serves no linked unit, so unlinkFromBuilding has nothing to take from it.
	public final boolean servesNone() {
		return this.rankPosition <= 0;
	}

	// The canvas animates a unit with the frame time; the parts take theirs from the canvas
	// themselves. The parts are first laid out at the unit's place on screen, which moves with the
	// unit and the camera every frame, then update() draws and steps them.
	public final void animate(int delta) {
		this.layoutByType();
		this.update();
	}

	// The four edge tests of isInsideMargins, one per side of the view: true when the unit lies in
	// that side's margin (36 left, 48 right, 60 top, 36 bottom) or beyond it.
	public final boolean edgeLeft() {
		return this.pixelX < GameCanvas.viewX + 36;
	}

	public final boolean edgeRight() {
		return this.pixelX > GameCanvas.viewX + GameCanvas.viewWidth - 48;
	}

	public final boolean edgeUp() {
		return this.pixelY < GameCanvas.viewY + 60;
	}

	public final boolean edgeDown() {
		return this.pixelY > GameCanvas.viewY + GameCanvas.viewHeight - 36;
	}

	// The save reader hands a plot its crop type again after restoring it.
	public final void setCropType(int unitType) {
		this.buildState.unitType = unitType;
	}

	// The canvas marks a new plot as placed on the map (updateState3 writes the same through the field).
	public final void setOnMap(boolean value) {
		this.onMap = value;
	}
}
