/*
 * Models a bubble-clearing board as a rows×cols grid of bubble type ids, with NULL_BUBBLE marking
 * empty cells. Every tap goes through choose. A first tap flood-fills the same-type group into
 * selected, prices it and outlines it with borders. A second tap on a selected cell snapshots the
 * state for rollback, adds the score, records a disappear step, empties the group and lets the
 * Game_Mode's shake compact the board, each compaction pass appending a BubblesMovementsAtOneTime
 * for animation. After every clear, dead is worked out again from whether any two orthogonally
 * adjacent cells still share a type, and callers read the shared board, next column, score and
 * steps through the getters.
 */
package com.fennovo.bubble.breaker.model;

import com.lanrilix.common.data.SecureNumberStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable so a game in progress can be stored; the transient fields are rebuilt in
 * readResolve after reading.
 */
public class Game implements Serializable {

    private static final long serialVersionUID = 598628316455416668L;

    private static final Logger logger = LoggerFactory.getLogger(Game.class);

    /**
     * One generator shared by every Game; resetWithAllRandom reseeds it from itself at each row.
     */
    private static Random random = new Random();

    /**
     * Marks an empty cell; real types run from 0 to bubbleTotalTypes-1, so a type can index an
     * array directly, as statistic does.
     */
    public static int NULL_BUBBLE = -1;

    private int rows;
    private int cols;
    private Game_Level gameLevel;
    /**
     * Set from the level in the constructor; it bounds the random types and sizes the statistic
     * array.
     */
    private int bubbleTotalTypes;

    /**
     * Anchor cell of the current selection; null after a clear, a restore or deserialization,
     * which makes chooseNearby fall back to a hint.
     */
    private transient Bubble clickedBubble;

    // game status
    private int[][] bubbles;
    /**
     * Column waiting to slide in from the left in the modes that fill empty columns, and the
     * source of refill types in Time_Attack; its length is whatever the factory returns for the
     * given rows.
     */
    private int[] nextColBubbles;

    // for display
    private boolean[][] selected;
    /**
     * Cell edges that outline the current selection; filled by calculateBorders and emptied by
     * clearChosen.
     */
    private HashSet<Border> borders;

    /**
     * Describes the pending selection: set in choose0 once a group is selected and reset by
     * clearChosen, then consumed by the confirming tap.
     */
    private int choosedScore;
    private int choosedNum;
    private int choosedBubbleType;
    /**
     * Cell tapped to confirm the last clear, kept so the score can be shown at that position.
     */
    private int rowNoWhenScore;
    private int colNoWhenScore;

    /**
     * Score is kept in a SecureNumberStore and read back as an int for getScore and snapshots.
     */
    private final SecureNumberStore score = new SecureNumberStore();
    private boolean dead = false;
    private int tapCount = 0;
    private int largestSingleScore = 0;
    private int consumedTime = 0;
    /**
     * Only stored and returned in this class; reset does not clear it.
     */
    private String challengeTime = null;

    /**
     * True only while chooseByHint calls choose, so choose leaves the hint cursor alone.
     */
    private transient boolean hinting = false;
    /**
     * Cell where the next hint scan starts; recreated in readResolve because it is transient.
     */
    private transient Bubble hintStartBubble = new Bubble(0, 0);

    /**
     * Snapshots with the newest first: choose0 pushes with addFirst, rollBack pops with
     * removeFirst and the oldest are dropped from the end.
     */
    private final LinkedList<Status> historyStatus = new LinkedList<>();

    /**
     * not only save movement steps, but also it is a single piece of the game, that is only colDrifts,rowDrifts and so on that relates with calculation
     * and animation happens together relate to one move of game, all making up of that series of action is one element of this, other colDrifts, rowDrifts...
     * are other elements that combine to be a contribution to a finished logic
     */
    private transient ArrayList<BubblesMovementsAtOneTime> movementSteps = new ArrayList<>();

    /**
     * NULL_BUBBLE and -1 mean no clear has happened since the last reset.
     */
    private int previousClearBubbleType = NULL_BUBBLE;

    private int previousClearedNum = -1;

    /**
     * Default source of new columns; createNextColBubbles also restores this default if the
     * factory is null.
     */
    private NextColFactory nextColFactory = new RandomNextColFactory();
    private Game_Mode gameMode;

    /**
     * Deep copy of the starting board; restart reloads it and isRestartable checks it.
     */
    private int[][] paramBubbles;



    /**
     * Order matters: bubbleTotalTypes must be set before resetWithAllRandom draws types, and
     * borders must exist because reset empties it through clearChosen.
     */
    public Game(int rows, int cols, Game_Mode gameMode, Game_Level gameLevel) {
        initialSize(rows, cols);
        this.gameLevel = gameLevel;
        this.gameMode = gameMode;
        this.bubbleTotalTypes = gameLevel.getBubbleTypes();
        borders = new HashSet<>();
        resetWithAllRandom();
    }

    public int getConsumedTime() {
        return consumedTime;
    }

    public Game_Level getGameLevel() {
        return gameLevel;
    }

    public int getBubbleTotalTypes() {
        return bubbleTotalTypes;
    }

    /**
     * @return statistic by bubble type,its index is the bubble type id, its value is the bubble number of current board at the moment.
     */
    public int[] statistic() {
        // Each type adds one to its own slot; for example, a board holding two of type 0 and one
        // of type 3 with five types gives [2,0,0,1,0].
        int[] sumArr = new int[bubbleTotalTypes];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                int bubble = bubbles[i][j];
                if (bubble != NULL_BUBBLE) {
                    sumArr[bubble]++;
                }
            }
        return sumArr;
    }

    /**
     * Allocates fresh arrays for the new size; bubbles stay 0 until filled. It throws only when
     * both sizes are at most 1, so a 1×5 board is accepted.
     */
    private void initialSize(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        if (rows <= 1 && cols <= 1) {
            throw new IllegalArgumentException("rows:" + rows + " cols: " + cols + " , please check");
        }
        bubbles = new int[rows][];
        selected = new boolean[rows][];

        for (int i = 0; i < rows; i++) {
            bubbles[i] = new int[cols];
            selected[i] = new boolean[cols];
            for (int j = 0; j < cols; j++) {
                selected[i][j] = false;
            }
        }
    }

    /**
     * reset runs first, while selected still has the old size. The row count comes from
     * bubbles.length and the column count from bubbles[0], so an empty array throws. The passed
     * array becomes the live board itself, while paramBubbles holds a separate deep copy for
     * restart.
     */
    public void initialBubbles(int[][] bubbles) {
        reset();
        // sets rows/cols and the selected array to the size of the given bubbles
        this.initialSize(bubbles.length, bubbles[0].length);
        this.paramBubbles = Util.deepClone(bubbles);
        this.bubbles = bubbles;
    }

    public String getChallengeTime() {
        return challengeTime;
    }

    public void setChallengeTime(String challengeTime) {
        this.challengeTime = challengeTime;
    }

    /**
     * Reallocates the grid for the new size and deals a fresh random board with a new next column.
     */
    public void resize(int rows, int cols) {
        this.initialSize(rows, cols);
        resetWithAllRandom();
    }

    public void resetWithAllRandom() {
        this.reset();
        // Deals again until checkDead finds at least one adjacent pair, so a new game always
        // starts with a legal move; the loop leaves dead false.
        do {
            for (int i = 0; i < rows; i++) {
                //change the seed to prevent from resetting with the same
                // random strategies that leads to duplicated game
                random.setSeed(random.nextLong());
                for (int j = 0; j < cols; j++) {
                    bubbles[i][j] = random.nextInt(bubbleTotalTypes);
                }
            }
        } while ((dead = checkDead()) == true);
        // Copied after the loop so restart replays exactly this board.
        this.paramBubbles = Util.deepClone(bubbles);
        createNextColBubbles();
    }

    /**
     * Clears progress, history and selection but leaves the board, its size and nextColBubbles as
     * they are.
     */
    public void reset() {
        score.setValue(0L);
        dead = false;
        this.borders.clear();
        this.movementSteps.clear();
        clearChosen();
        tapCount = 0;
        largestSingleScore = 0;
        consumedTime = 0;
        historyStatus.clear();
        previousClearBubbleType = NULL_BUBBLE;
        previousClearedNum = -1;
    }

    public void increaseConsumedTime(int consumedTime) {
        this.consumedTime += consumedTime;
    }

    /**
     * Deserialization leaves transient fields at their defaults, so the hint cursor and step list
     * are rebuilt here; clickedBubble stays null and hinting false.
     */
    private Object readResolve() {
        hintStartBubble = new Bubble(0, 0);
        movementSteps = new ArrayList<>();
        return this;
    }

    /**
     * Use this for hint function, effectiveness of this should be improved.
     */
    public void hintToChoose() {

        // Scans in row-major order from the cursor. The first row starts at the cursor's column
        // and later rows start at 0 via foundHead. A cell qualifies if it matches the cell below
        // or, failing that, the cell to its right, and is not already selected. Since the chosen
        // group is then selected, repeated hints step past it to the next group.
        boolean foundHead = false;
        for (int i = hintStartBubble.rowNo; i < rows; i++) {
            for (int j = ((foundHead == true) ? 0 : hintStartBubble.colNo); j < cols; j++) {

                int bubbleType = bubbles[i][j];
                if (bubbleType != NULL_BUBBLE) {
                    if (i + 1 < rows && bubbleType == bubbles[i + 1][j]) {
                        if (selected[i][j] == false) {
                            chooseByHint(i, j);
                            return;
                        }
                    } else if (j + 1 < cols && bubbleType == bubbles[i][j + 1]) {
                        if (selected[i][j] == false) {
                            chooseByHint(i, j);
                            return;
                        }
                    }
                }
            }
            foundHead = true;
        }

        //start from beginning to see if there's element that can be selected
        if (hintStartBubble.rowNo == 0 && hintStartBubble.colNo == 0) {
            //no other choice available, let it go
            return;
        } else {
            hintStartBubble.rowNo = 0;
            hintStartBubble.colNo = 0;
            hintToChoose();
        }
    }

    /**
     * The hinting flag keeps choose from resetting the cursor, which is then moved to the chosen
     * cell so the next hint continues after it.
     */
    private void chooseByHint(int i, int j) {
        hinting = true;
        choose(i, j);
        hintStartBubble.rowNo = i;
        hintStartBubble.colNo = j;
        hinting = false;
    }

    /**
     * check dead
     *
     * @return dead or not
     */
    private boolean checkDead() {
        // Each cell is compared only with its upper and left neighbours, which covers every
        // adjacent pair once. Empty cells are skipped, so two empties never count. It returns
        // true, meaning game over, only when no pair matches.
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                if (bubbles[i][j] != NULL_BUBBLE) {
                    if (i > 0 && bubbles[i][j] == bubbles[i - 1][j]) {
                        return false;
                    }
                    if (j > 0 && bubbles[i][j] == bubbles[i][j - 1]) {
                        return false;
                    }
                }
            }

        return true;
    }

    /**
     * Must run while selected still marks the group; clearChosen afterwards resets the selection,
     * borders and pending score.
     */
    private void removeChosen() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (selected[i][j]) {
                    bubbles[i][j] = NULL_BUBBLE;
                }
            }
        }

        clearChosen();
    }

    public boolean isRollBackable() {
        return historyStatus.isEmpty() == false;
    }

    /**
     * required isRollBackable() to return true
     */
    public void rollBack() {
        // Pops the newest snapshot; with an empty history it does nothing.
        if (isRollBackable() == true) {
            Status status = historyStatus.removeFirst();
            if (status != null) {
                restore(status);
            }
        }
    }

    /**
     * The snapshot's arrays are installed directly; the Status has already been removed from
     * history, so nothing else shares them. tapCount and consumedTime are not restored, and
     * largestSingleScore is restored only from a positive snapshot value. Whether the game is over
     * is worked out again from the restored board.
     */
    private void restore(Status status) {
        this.bubbles = status.bubbles;
        this.nextColBubbles = status.nextColBubbles;
        score.setValue(status.score);
        if (status.largestSingleScore > 0) {
            this.largestSingleScore = status.largestSingleScore;
        }
        clearChosen();
        // No anchor after a restore, so the next chooseNearby starts with a hint.
        clickedBubble = null;
        dead = checkDead();
    }

    /**
     * A direct tap sends the hint cursor back to the top-left, so the next hint scans the whole
     * board in order.
     */
    public boolean choose(int i, int j) {
        if (!hinting) {
            hintStartBubble.rowNo = 0;
            hintStartBubble.colNo = 0;
        }
        return choose0(i, j);
    }

    /**
     * Choose again the bubble that was chosen last time.
     *
     * @return return success or not
     */
    public boolean chooseSelected() {
        // Tapping the anchor again lands in choose0's already-selected branch and confirms the
        // clear.
        if (clickedBubble != null) {
            return choose(clickedBubble.rowNo, clickedBubble.colNo);
        } else {
            return false;
        }
    }

    /**
     * @param dRow row step of the searching direction
     * @param dCol col step of the searching direction
     * @return the command utilized or ignored.
     */
    public boolean chooseNearby(int dRow, int dCol) {


        // Walks a ray from the anchor in steps of (dRow,dCol) and chooses the first empty-free,
        // unselected cell with a same-type neighbour. If the ray finds none, the start shifts
        // across the ray, toward the far half and wrapping at the edges. Example: with 6 rows, an
        // anchor at row 1 and dCol=1, rayed rows go 1,2,3,4,5,0; back at row 1 the direction flips
        // once, and a second return gives false.
        if (clickedBubble != null) {
            if (dRow == 0 && dCol == 0) {
                return false;
            }
            // Works on a copy because the start moves while clickedBubble stays the reference that
            // ends each sweep.
            Bubble curClick = clickedBubble.clone();
            int colNoInc = 0;
            int rowNoInc = 0;
            if (dCol != 0) {
                rowNoInc = (curClick.rowNo < rows / 2) ? 1 : -1;
            }

            if (dRow != 0) {
                colNoInc = (curClick.colNo < cols / 2) ? 1 : -1;
            }

            boolean reversed = false;

            while (true) {
                for (int i = curClick.rowNo + dRow, j = curClick.colNo + dCol; i >= 0 && i <= rows - 1 && j >= 0 && j <= cols
                        - 1; i += dRow, j += dCol) {
                    if (bubbles[i][j] != NULL_BUBBLE && selected[i][j] == false) {
                        if (isConnected(i, j)) {
                            choose(i, j);
                            return true;
                        }
                    }
                }
                curClick.rowNo += rowNoInc;
                if (curClick.rowNo < 0) {
                    curClick.rowNo = rows - 1;
                }
                if (curClick.rowNo > rows - 1) {
                    curClick.rowNo = 0;
                }
                curClick.colNo += colNoInc;
                if (curClick.colNo < 0) {
                    curClick.colNo = cols - 1;
                }
                if (curClick.colNo > cols - 1) {
                    curClick.colNo = 0;
                }

                if (curClick.rowNo == clickedBubble.rowNo && curClick.colNo == clickedBubble.colNo) {
                    if (reversed == true) {
                        // we already tried the opposite direction
                        return false;
                    }

                    // we should try the opposite direction, bubble iteration will be over if both directions have been tried
                    dRow *= -1;
                    dCol *= -1;
                    reversed = true;
                }
            }
        } else {
            // With no anchor it delegates to the hint and reports true whether or not a hint was
            // found.
            hintToChoose();
            return true;
        }
    }

    /**
     * Collects up to eight in-bounds neighbours, diagonals included; a corner cell yields three
     * and an inner cell eight.
     */
    private List<Bubble> getAroundBubbles(int rowNo, int colNo) {
        List<Bubble> list = new ArrayList<>();
        if (rowNo > 0) {
            list.add(new Bubble(rowNo - 1, colNo));
            if (colNo > 0) {
                list.add(new Bubble(rowNo - 1, colNo - 1));
            }
            if (colNo < cols - 1) {
                list.add(new Bubble(rowNo - 1, colNo + 1));
            }
        }

        if (rowNo < rows - 1) {
            list.add(new Bubble(rowNo + 1, colNo));
            if (colNo > 0) {
                list.add(new Bubble(rowNo + 1, colNo - 1));
            }
            if (colNo < cols - 1) {
                list.add(new Bubble(rowNo + 1, colNo + 1));
            }
        }

        if (colNo > 0) {
            list.add(new Bubble(rowNo, colNo - 1));
        }
        if (colNo < cols - 1) {
            list.add(new Bubble(rowNo, colNo + 1));
        }
        return list;
    }

    /**
     * check if this element is connected to other the same elements
     *
     * @param ele the bubble to check
     */
    private boolean isConnected(Bubble ele) {
        return isConnected(ele.rowNo, ele.colNo);
    }

    /**
     * check if this element is connected to other the same elements
     */
    private boolean isConnected(int i, int j) {
        // True when any of the four orthogonal neighbours holds the same type; an empty cell is
        // never connected.
        int mark = bubbles[i][j];
        if (mark == NULL_BUBBLE) {
            return false;
        }
        if (i > 0 && bubbles[i - 1][j] == mark) {
            return true;
        } else if (i < rows - 1 && bubbles[i + 1][j] == mark) {
            return true;
        } else if (j > 0 && bubbles[i][j - 1] == mark) {
            return true;
        } else if (j < cols - 1 && bubbles[i][j + 1] == mark) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get the movement steps of last click, the first one is the disappearing step, followed by the shaking steps of the game mode
     */
    public List<BubblesMovementsAtOneTime> getMovementSteps() {
        // Returns the live list, which is cleared and rebuilt on each confirming tap.
        return movementSteps;
    }

    /**
     * The limit is checked when the next snapshot is pushed, dropping one oldest entry at that
     * point.
     */
    public void setRollBackLimit(int rollBackLimit) {
        this.rollBackLimit = rollBackLimit;
    }

    public int getColNoWhenScore() {
        return colNoWhenScore;
    }

    public int getRowNoWhenScore() {
        return rowNoWhenScore;
    }

    /**
     * Unlimited history by default.
     */
    private int rollBackLimit = Integer.MAX_VALUE;

    /**
     * choose the element located by the row and col number. if it is already selected, then it will remove the selected elements and shake
     *
     * @param rowNoWhenScore row of the chosen bubble
     * @param colNoWhenScore col of the chosen bubble
     * @return return click operate handled or not
     */
    private boolean choose0(int rowNoWhenScore, int colNoWhenScore) {
        // Out-of-range coordinates throw here and are reported as an unhandled tap, so callers may
        // pass any position.
        try {
            if (bubbles[rowNoWhenScore][colNoWhenScore] == NULL_BUBBLE) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // has been selected
        if (selected[rowNoWhenScore][colNoWhenScore]) {

            // Confirming tap on an already-selected cell: this position is kept for showing the
            // score.
            this.rowNoWhenScore = rowNoWhenScore;
            this.colNoWhenScore = colNoWhenScore;

            // Taken before scoring and clearing, so a rollback returns to the board with this
            // group still present and the score before it.
            Status status = new Status(this);
            historyStatus.addFirst(status);
            if (historyStatus.size() > rollBackLimit) {
                historyStatus.removeLast();
            }


            // cal score
            scored(choosedScore);

            // Kept for the UI after clearChosen wipes the pending values.
            previousClearBubbleType = choosedBubbleType;
            previousClearedNum = choosedNum;

            // generate animation data
            movementSteps.clear();

            // Copies of the board, next column and selection are taken before removeChosen,
            // because that call empties the cells and clears selected.
            movementSteps.add(new BubblesDisappear(Util.deepClone(bubbles), Util.deepClone(nextColBubbles), Util.deepClone(selected)));
            removeChosen();

            // The anchor is cleared before shake, since the cell it named is gone.
            clickedBubble = null;
            // The mode appends its compaction passes after the disappear step.
            gameMode.shake(this);

            // Drops passes in which nothing moved, but the disappear step is always kept as the
            // first element.
            Iterator<BubblesMovementsAtOneTime> itor = movementSteps.iterator();
            //remove all 0 elements result of movement
            while (itor.hasNext()) {
                BubblesMovementsAtOneTime element = itor.next();
                if (element instanceof BubblesDisappear == false && element.isEmpty()) {
                    itor.remove();
                }
            }

            // Worked out once the board has settled.
            dead = checkDead();
            return true;
        }

        // choose
        if (isConnected(rowNoWhenScore, colNoWhenScore) == false) {
            // A lone cell is rejected before clearChosen, so the current selection stays as it
            // was.
            return false;
        }

        // Only one group can be selected at a time.
        clearChosen();

        clickedBubble = new Bubble(rowNoWhenScore, colNoWhenScore);

        // Breadth-first flood: cache is the current frontier and sameMarkElements the level being
        // expanded. Each cell is marked selected when queued, so it is counted once in num.
        // Example: an L of three same-type cells gives num 3 and a pending score of 6.
        ArrayList<Bubble> cache = new ArrayList<>();
        ArrayList<Bubble> sameMarkElements = new ArrayList<>();

        cache.add(new Bubble(rowNoWhenScore, colNoWhenScore));
        selected[rowNoWhenScore][colNoWhenScore] = true;

        int selMark = bubbles[rowNoWhenScore][colNoWhenScore];
        int num = 0;
        while (cache.size() > 0) {
            sameMarkElements.clear();
            sameMarkElements.addAll(cache);
            cache.clear();
            for (Bubble element : sameMarkElements) {

                ++num;
                int i = element.rowNo;
                int j = element.colNo;

                // up item
                if (i > 0 && selected[i - 1][j] == false && bubbles[i - 1][j] == selMark) {
                    cache.add(new Bubble(i - 1, j));
                    selected[i - 1][j] = true;
                }

                // down item
                if (i < rows - 1 && selected[i + 1][j] == false && bubbles[i + 1][j] == selMark) {
                    cache.add(new Bubble(i + 1, j));
                    selected[i + 1][j] = true;
                }

                // left item
                if (j > 0 && selected[i][j - 1] == false && bubbles[i][j - 1] == selMark) {
                    cache.add(new Bubble(i, j - 1));
                    selected[i][j - 1] = true;
                }

                // right item
                if (j < cols - 1 && selected[i][j + 1] == false && bubbles[i][j + 1] == selMark) {
                    cache.add(new Bubble(i, j + 1));
                    selected[i][j + 1] = true;
                }

            }
        }

        if (num == 1) {
            return false;
        }

        choosedNum = num;
        // Priced now so the UI can show the pending score before the confirming tap.
        choosedScore = calculateScore(num);
        choosedBubbleType = selMark;

        // Outline of the group, recomputed for each new selection.
        calculateBorders();

        return true;
    }

    /**
     * Shared by tap clears and clearLargestConnected: each call adds the points, may raise the
     * best single score and counts one tap.
     */
    protected void scored(int score) {
        this.score.add(score);
        if (score > largestSingleScore) {
            largestSingleScore = score;
        }
        tapCount++;
    }

    /**
     * Queue of refill types for Time_Attack; leftover entries carry over to the next clear.
     */
    private ArrayList<Integer> toFillInsForCol = new ArrayList<>();


    /**
     * fill the empty cols (If there are cols' bubbles in this col are all empty)
     */
    private void fillEmptyCols() {

        // Scans right to left; after the fall a column is empty exactly when its bottom cell is.
        // Each empty column takes the pending column row by row, animated from column -1 moving
        // i+1 cells, then a new pending column is made. Example: column 1 empty gives bubbles
        // sliding right 2 cells; a NULL_BUBBLE entry leaves its cell empty.
        for (int i = cols - 1; i >= 0; i--) {
            if (bubbles[rows - 1][i] == NULL_BUBBLE) {
                BubblesMovementsAtOneTime movement = new BubblesMovementsAtOneTime(Util.deepClone(bubbles), Util.deepClone(nextColBubbles));
                movement.setMovingFromOutside(true);
                movementSteps.add(movement);

                // Only as many entries as the board has rows are used, so a longer column cannot
                // overrun the grid.
                int comingBubbleLen = rows > nextColBubbles.length ? nextColBubbles.length : rows;
                for (int row = 0; row < comingBubbleLen; row++) {

                    int nextColBubble = nextColBubbles[row];
                    if (nextColBubble != NULL_BUBBLE) {
                        bubbles[row][i] = nextColBubble;
                        // drift in to the right from outside the board
                        movement.addBubbleMovement(new BubbleState(row, -1, bubbles[row][i]), Direction.Right, i + 1);

                    }
                }

                createNextColBubbles();
            }
        }
    }

    /**
     * cols shift to the right to fill the empty cols on their right
     */
    private void colDriftToRight() {
        // The pass records the board before any shift so the animation starts from the pre-drift
        // layout.
        BubblesMovementsAtOneTime colDrift = new BubblesMovementsAtOneTime(Util.deepClone(bubbles), Util.deepClone(nextColBubbles));
        movementSteps.add(colDrift);

        // emptyColCount counts the empty columns seen so far to the right, and each non-empty
        // column shifts right by that count. A bottom row [X, _, Y, _] becomes [_, _, X, Y]: Y
        // moves 1 and X moves 2. Checking only the bottom row is valid because the columns have
        // already fallen.
        int col = cols - 1;
        int emptyColCount = 0;
        for (; col >= 0; col--) {
            if (bubbles[rows - 1][col] == NULL_BUBBLE) {
                emptyColCount++;
            } else if (emptyColCount > 0) {
                for (int i = 0; i < rows; i++) {
                    if (bubbles[i][col] != NULL_BUBBLE) {
                        bubbles[i][col + emptyColCount] = bubbles[i][col];
                        bubbles[i][col] = NULL_BUBBLE;

                        // Recorded from the original column with the distance moved, matching how
                        // the other passes describe a move.
                        colDrift.addBubbleMovement(new BubbleState(i, col, bubbles[i][col + emptyColCount]), Direction.Right, emptyColCount);
                    }
                }
            }
        }
    }

    /**
     * bubbles fallen down, fill the cleared space with new bubbles
     */
    private void downfallEveryColFillWithNew() {
        // Per column, scanning bottom-up, each bubble drops by the number of empties seen below
        // it. Example: top-to-bottom [A,_,B,_] becomes [_,_,A,B], with B falling 1 and A falling
        // 2. The emptyRowCount top cells are then refilled.
        BubblesMovementsAtOneTime fallStep = new BubblesMovementsAtOneTime(Util.deepClone(bubbles), Util.deepClone(nextColBubbles));
        movementSteps.add(fallStep);

        if (toFillInsForCol == null) {
            toFillInsForCol = new ArrayList<>();
        }

        for (int j = 0; j < cols; j++) {
            int downfallEndRow = rows - 1;
            int emptyRowCount = 0;
            for (; downfallEndRow >= 0; downfallEndRow--) {
                if (bubbles[downfallEndRow][j] == NULL_BUBBLE) {
                    emptyRowCount++;
                } else if (emptyRowCount > 0) {
                    bubbles[downfallEndRow + emptyRowCount][j] = bubbles[downfallEndRow][j];
                    bubbles[downfallEndRow][j] = NULL_BUBBLE;
                    // drift down
                    fallStep.addBubbleMovement(new BubbleState(downfallEndRow, j, bubbles[downfallEndRow + emptyRowCount][j]), Direction.Down, emptyRowCount);
                }
            }

            if (emptyRowCount > 0) {
                // fill the top of the col with new bubbles
                for (int i = 0; i < emptyRowCount; i++) {
                    // When the queue runs dry it takes the non-empty entries of the pending column
                    // and a new pending column is made.
                    if (toFillInsForCol.isEmpty() == true) {
                        for (int nextColBubble : nextColBubbles) {
                            if (nextColBubble != NULL_BUBBLE) {
                                toFillInsForCol.add(nextColBubble);
                            }
                        }
                        createNextColBubbles();
                    }
                    // Rows 0 to emptyRowCount-1 are filled. Each new bubble is animated from row
                    // i - emptyRowCount, above the board, and falls emptyRowCount cells.
                    bubbles[i][j] = toFillInsForCol.remove(0);

                    // drift down
                    fallStep.addBubbleMovement(new BubbleState(i - emptyRowCount, j, bubbles[i][j]), Direction.Down, emptyRowCount);
                }
            }
        }
    }

    /**
     * bubbles fallen down for every column
     */
    private void downfallEveryCol() {
        // The same gravity pass without refill; it is the first pass of Standard's shake.
        BubblesMovementsAtOneTime fallStep = new BubblesMovementsAtOneTime(Util.deepClone(bubbles), Util.deepClone(nextColBubbles));
        movementSteps.add(fallStep);
        for (int j = 0; j < cols; j++) {
            int downfallEndRow = rows - 1;
            int emptyRowCount = 0;
            for (; downfallEndRow >= 0; downfallEndRow--) {
                if (bubbles[downfallEndRow][j] == NULL_BUBBLE) {
                    emptyRowCount++;
                } else if (emptyRowCount > 0) {
                    bubbles[downfallEndRow + emptyRowCount][j] = bubbles[downfallEndRow][j];
                    bubbles[downfallEndRow][j] = NULL_BUBBLE;
                    // drift down
                    fallStep.addBubbleMovement(new BubbleState(downfallEndRow, j, bubbles[downfallEndRow + emptyRowCount][j]),
                                               Direction.Down, emptyRowCount);
                }
            }
        }

    }


    /**
     * drift to right to fill the holes
     */
    private void driftToRightEveryRow() {
        // Per row, scanning right to left, each bubble shifts right by the empties seen so far.
        // Example: a row [A,_,B,_] becomes [_,_,A,B].
        BubblesMovementsAtOneTime rowDrift = new BubblesMovementsAtOneTime(Util.deepClone(bubbles), Util.deepClone(nextColBubbles));
        movementSteps.add(rowDrift);

        for (int i = 0; i < rows; i++) {

            int rightShiftEndCol = cols - 1;
            int emptyColCount = 0;
            for (; rightShiftEndCol >= 0; rightShiftEndCol--) {
                if (bubbles[i][rightShiftEndCol] == NULL_BUBBLE) {
                    emptyColCount++;
                } else if (emptyColCount > 0) {
                    bubbles[i][rightShiftEndCol + emptyColCount] = bubbles[i][rightShiftEndCol];
                    bubbles[i][rightShiftEndCol] = NULL_BUBBLE;
                    // drift right
                    rowDrift.addBubbleMovement(new BubbleState(i, rightShiftEndCol, bubbles[i][rightShiftEndCol + emptyColCount]),
                                               Direction.Right, emptyColCount);
                }
            }

        }
    }


    /**
     * For every selected cell, an edge is added when it lies on the board edge or borders an
     * unselected cell. Example: a horizontal pair in the middle gets Up and Down on both cells
     * plus the outer Left and Right, six edges in all.
     */
    private void calculateBorders() {
        borders.clear();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (selected[i][j]) {

                    if (i == 0) {
                        borders.add(new Border(i, j, Direction.Up));
                    }
                    if (i == rows - 1) {
                        borders.add(new Border(i, j, Direction.Down));
                    }
                    if (j == 0) {
                        borders.add(new Border(i, j, Direction.Left));
                    }
                    if (j == cols - 1) {
                        borders.add(new Border(i, j, Direction.Right));
                    }

                    if (i > 0 && selected[i - 1][j] == false) {
                        borders.add(new Border(i, j, Direction.Up));
                    }

                    if (i < rows - 1 && selected[i + 1][j] == false) {
                        borders.add(new Border(i, j, Direction.Down));
                    }

                    if (j > 0 && selected[i][j - 1] == false) {
                        borders.add(new Border(i, j, Direction.Left));
                    }
                    if (j < cols - 1 && selected[i][j + 1] == false) {
                        borders.add(new Border(i, j, Direction.Right));
                    }
                }
            }
        }
    }

    /**
     * HashSet.contains uses Border's equals and hashCode; a null set answers false.
     */
    public boolean containBorder(Border border) {
        if (borders != null) {
            return borders.contains(border);
        } else {
            return false;
        }
    }

    public int getPreviousClearBubbleType() {
        return previousClearBubbleType;
    }

    public int getPreviousClearedNum() {
        return previousClearedNum;
    }

    /**
     * Empties the selection mask and borders and zeroes the pending values; the board is
     * untouched.
     */
    public void clearChosen() {

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                selected[i][j] = false;
            }
        }

        borders.clear();
        choosedScore = 0;
        choosedNum = 0;
        choosedBubbleType = NULL_BUBBLE;
    }

    /**
     * The pending column is rebuilt at once, so the new factory takes effect on the next fill.
     */
    public void setNextColFactory(NextColFactory nextColFactory) {
        this.nextColFactory = nextColFactory;
        createNextColBubbles();
    }

    private void createNextColBubbles() {

        if (nextColFactory == null) {
            nextColFactory = new RandomNextColFactory();
        }
        // Sized by rows; the factory decides the types.
        nextColBubbles = nextColFactory.createNextColBubbles(rows, bubbleTotalTypes);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * Returns the live array, so changes made by the caller show on the board.
     */
    public int[][] getBubbles() {
        return bubbles;
    }

    public int[] getNextColBubbles() {
        return nextColBubbles;
    }

    public HashSet<Border> getBorders() {
        return borders;
    }

    public int getScore() {
        // Narrowed to an int from the stored number.
        return score.getValueAsInt();
    }

    public int getChoosedScore() {
        return choosedScore;
    }

    public int getChoosedNum() {
        return choosedNum;
    }

    public int getChoosedBubbleType() {
        return choosedBubbleType;
    }

    public Game_Mode getGameMode() {
        return gameMode;
    }

    @Override
    public String toString() {
        // Prints the selection mask as + and -, then draws each row as three lines: top edges as
        // -, cells with | for left and right edges, and bottom edges as -; empty cells print as a
        // space.
        StringBuffer sb = new StringBuffer();

        sb.append("Model [choosedScore=" + choosedScore + ", score=" + score + ", gameMode=" + gameMode + ", nextColbubbles="
                  + Arrays.toString(nextColBubbles) + "]\n");

        sb.append("Selected:\n");
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (selected[i][j]) {
                    sb.append("+");
                } else {
                    sb.append("-");
                }
            }
            sb.append("\n");
        }
        sb.append("\n");

        sb.append("Lines:" + borders + "\n");
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {

                sb.append(" ");
                if (containBorder(new Border(i, j, Direction.Up))) {
                    sb.append("-");

                } else {
                    sb.append(" ");
                }
                sb.append(" ");

            }
            sb.append("\n");

            for (int j = 0; j < cols; j++) {

                if (containBorder(new Border(i, j, Direction.Left))) {
                    sb.append("|");

                } else {
                    sb.append(" ");
                }

                int bubble = bubbles[i][j];
                if (bubble != NULL_BUBBLE) {
                    sb.append(bubble);
                } else {
                    sb.append(" ");
                }

                if (containBorder(new Border(i, j, Direction.Right))) {
                    sb.append("|");

                } else {
                    sb.append(" ");
                }

            }
            sb.append("\n");

            for (int j = 0; j < cols; j++) {

                sb.append(" ");
                if (containBorder(new Border(i, j, Direction.Down))) {
                    sb.append("-");

                } else {
                    sb.append(" ");
                }
                sb.append(" ");

            }
            sb.append("\n");
        }

        return sb.toString();
    }


    /**
     * Demo: the first tap at (2,2) selects a group if connected and the second tap on the same
     * cell clears it and shakes.
     */
    public static void main(String[] args) {
        Game game = new Game(4, 4, Game_Mode.Cont_Floating, Game_Level.Normal);
        System.out.println(game);

        game.choose(2, 2);
        System.out.println(game);

        game.choose(2, 2);
        System.out.println(game);
    }

    public boolean isDead() {
        return dead;
    }

    /**
     * Ends the game without touching the board.
     */
    public void suicide() {
        dead = true;
    }

    public int getTapCount() {
        return tapCount;
    }

    public int getLargestSingleScore() {
        return largestSingleScore;
    }

    /**
     * reset scene
     */
    public void restart() {
        // Resets the factory and pending column, then reloads the start board. initialBubbles
        // installs the old paramBubbles array as the live board and stores a fresh copy, so later
        // play leaves the saved start intact.
        nextColFactory.reset();
        createNextColBubbles();
        reset();
        initialBubbles(paramBubbles);
    }

    /**
     * True for any game built by the constructor, since resetWithAllRandom sets paramBubbles.
     */
    public boolean isRestartable() {
        return paramBubbles != null;
    }

    /**
     * Finds the size of the largest same-type group and adds its score; the board itself is left
     * unchanged. Because maxNum starts at 1, a board of singletons scores 0; a largest group of 4
     * scores 12.
     */
    public int clearLargestConnected() {
        boolean[][] counted = new boolean[rows][];
        for (int i = 0; i < rows; i++) {
            counted[i] = new boolean[cols];
        }

        int maxNum = 1;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {

                // counted skips cells already counted in an earlier group, so each group is
                // flooded once. Empty cells form no group.
                if (counted[i][j] == false && bubbles[i][j] != NULL_BUBBLE) {

                    ArrayList<Bubble> list = getConnectedBubbles(i, j);
                    for (Bubble bubble : list) {
                        counted[bubble.rowNo][bubble.colNo] = true;
                    }

                    if (list.size() > maxNum) {
                        maxNum = list.size();
                    }
                }
            }
        }

        if (maxNum > 1) {
            int newScore = calculateScore(maxNum);
            logger.info("clearLargestConnected newScore:{}", newScore);
            scored(newScore);
            return newScore;
        } else {
            return 0;
        }
    }

    /**
     * Breadth-first search with no marks on the board: a cell already in list is skipped, relying
     * on Bubble's equals. The parameters i and j are reused as the cursor inside the loop.
     */
    private ArrayList<Bubble> getConnectedBubbles(int i, int j) {
        ArrayList<Bubble> list = new ArrayList<>();

        ArrayList<Bubble> cache = new ArrayList<>();
        ArrayList<Bubble> sameMarkElements = new ArrayList<>();

        cache.add(new Bubble(i, j));

        int selMark = bubbles[i][j];
        while (cache.size() > 0) {
            sameMarkElements.clear();
            sameMarkElements.addAll(cache);
            cache.clear();
            for (Bubble element : sameMarkElements) {

                if (list.contains(element)) {
                    continue;
                }
                list.add(element);

                i = element.rowNo;
                j = element.colNo;

                // up item
                if (i > 0 && bubbles[i - 1][j] == selMark) {
                    cache.add(new Bubble(i - 1, j));
                }

                // down item
                if (i < rows - 1 && bubbles[i + 1][j] == selMark) {
                    cache.add(new Bubble(i + 1, j));
                }

                // left item
                if (j > 0 && bubbles[i][j - 1] == selMark) {
                    cache.add(new Bubble(i, j - 1));
                }

                // right item
                if (j < cols - 1 && bubbles[i][j + 1] == selMark) {
                    cache.add(new Bubble(i, j + 1));
                }

            }
        }

        return list;
    }

    public int getLeftBubbleNum() {
        int num = 0;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (bubbles[i][j] != NULL_BUBBLE) {
                    num++;
                }
            }
        }

        return num;
    }

    /**
     * Adds the end bonus directly to the score, without counting a tap or touching
     * largestSingleScore.
     */
    public int scoreAccordingToLeft() {
        int score = getAwardScore();
        this.score.add(score);
        logger.info("award {} ", score);
        return score;
    }

    /**
     * Example on a 10×10 board with 5 types: no bubbles left gives 500, one left gives 250, more
     * gives 0.
     */
    public int getAwardScore() {
        int num = getLeftBubbleNum();
        if (num == 0) {
            return rows * cols * bubbleTotalTypes;
        } else if (num == 1) {
            return rows * cols * bubbleTotalTypes / 2;
        } else {
            return 0;
        }
    }

    /**
     * n·(n-1): a pair scores 2 and five bubbles score 20, so bigger groups pay more per bubble.
     */
    private int calculateScore(int num) {
        return num * (num - 1);
    }

    /**
     * Each mode fixes the order of compaction passes in shake and whether a next column is shown;
     * ids are used for lookup and storage.
     */
    public enum Game_Mode {

        /**
         * any matched elements of cement the same number that is choosed before will be removed from the panel and got score
         */
        Standard(0) {

            @Override
            public void shake(Game game) {
                // Gravity must run first because colDriftToRight decides a column is empty from
                // its bottom cell alone.
                game.downfallEveryCol();
                game.colDriftToRight();
            }

            @Override
            public boolean isHasNextCol() {
                return false;
            }
        },

        /**
         * after the Standard shake, the empty cols are filled with the next coming cols
         */
        Continuous(1) {

            @Override
            public boolean isHasNextCol() {
                return true;
            }

            @Override
            public void shake(Game game) {
                // Filling comes after the right drift, which has pushed every empty column to the
                // left edge.
                Standard.shake(game);
                game.fillEmptyCols();
            }
        },

        /**
         * any matched elements of cement the same number that is choosed before will be removed from the panel and got score, after the Standard
         * shake the bubbles of every row drift to the right to fill the holes
         */
        Floating(2) {
            @Override
            public boolean isHasNextCol() {
                return false;
            }

            @Override
            public void shake(Game game) {
                // After Standard's compaction, each row is right-aligned to close gaps left inside
                // rows.
                Standard.shake(game);
                game.driftToRightEveryRow();
            }

        },

        /**
         * combination of Continuous and Float
         */
        Cont_Floating(3) {

            @Override
            public boolean isHasNextCol() {
                return true;
            }

            @Override
            public void shake(Game game) {
                // Empty columns are filled before the rows drift, so new bubbles also shift right
                // into any gaps.
                Standard.shake(game);
                game.fillEmptyCols();
                game.driftToRightEveryRow();
            }

        },

        /**
         * any matched elements of cement the same number that is choosed will be removed from the panel and got score, no move for cols bubbles,
         * while those bubbles dropped down will be replenished with coming new elements in the beginning of every col.
         */
        Time_Attack(4) {
            @Override
            public boolean isHasNextCol() {
                return false;
            }

            @Override
            public void shake(Game game) {
                // Only gravity plus refill; columns never move sideways.
                game.downfallEveryColFillWithNew();
            }
        };

        private int id;

        private Game_Mode(int id) {
            this.id = id;
        }

        public int getID() {
            return this.id;
        }

        /**
         * Returns null for an unknown id.
         */
        public static Game_Mode getFromID(int id) {
            for (Game_Mode m : Game_Mode.values()) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        public static Game_Mode defaultValue() {
            return Standard;
        }

        public abstract boolean isHasNextCol();

        public abstract void shake(Game game);
    }

    /**
     * The level fixes how many bubble types are dealt: 4, 5 or 6.
     */
    public enum Game_Level {
        Easy(0) {
            @Override
            public int getBubbleTypes() {
                return 4;
            }
        },
        Normal(1) {
            @Override
            public int getBubbleTypes() {
                return 5;
            }
        },
        Hard(2) {
            @Override
            public int getBubbleTypes() {
                return 6;
            }
        };


        private int id;

        private Game_Level(int id) {
            this.id = id;
        }

        public int getID() {
            return this.id;
        }

        /**
         * Returns null for an unknown id.
         */
        public static Game_Level getFromID(int id) {
            for (Game_Level m : Game_Level.values()) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        public static Game_Level defaultValue() {
            return Normal;
        }

        public abstract int getBubbleTypes();
    }

    /**
     * Rollback snapshot holding deep copies of the board and pending column plus the score and
     * best single score.
     */
    static class Status implements Serializable {

        private static final long serialVersionUID = 5433393982196139121L;

        /**
         * Leaves every field at its default, with the arrays null.
         */
        public Status() {

        }

        public Status(Game game) {
            this.bubbles = Util.deepClone(game.bubbles);
            this.nextColBubbles = Util.deepClone(game.nextColBubbles);
            // The stored score is narrowed to an int.
            this.score = (int) game.score.getValue();
            this.largestSingleScore = game.largestSingleScore;
        }

        int[][] bubbles;
        int[] nextColBubbles;
        int score;
        int largestSingleScore;
    }

}
