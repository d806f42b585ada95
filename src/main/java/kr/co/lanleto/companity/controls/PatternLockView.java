/*
 * Draws a 3x3 pattern-lock grid as nine child cell views and turns a touch drag into a pattern
 * string. Down and move events select a cell when the touch falls inside its grid slot and within
 * three hitSlop of its centre, and a skipped middle cell is added when the drag jumps over it.
 * onDraw strokes a path through the selected centres and, while a pattern is active, on to the
 * finger. On release the one-based cell numbers are joined into digits and sent to the listener,
 * and a Handler clears the selection one second later unless a new touch or disableInput cancels
 * it. touchBlocked stops all touch handling.
 */
package kr.co.lanleto.companity.controls;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.lanleto.companity.R;

public class PatternLockView extends FrameLayout {
    /**
     * Side length of the square grid in pixels; each cell's slot is gridSize / 3 wide.
     */
    private int gridSize;
    /**
     * Dot radius, and the unit for selection tolerance, which is three times this value from a
     * cell centre.
     */
    private int hitSlop;
    /**
     * End point of the line drawn to the finger while a pattern is active.
     */
    private int currentX;
    private int currentY;
    private Paint dotPaint = new Paint();
    private Paint pathPaint = new Paint();
    private boolean patternActive = false;
    /**
     * One-based cell numbers in the order they were selected; the contains checks keep each cell
     * to a single entry.
     */
    private ArrayList<Integer> selectedCells = new ArrayList<>();
    private boolean touchBlocked = false;
    private Path path = new Path();
    private int cellSize;
    /**
     * Unblocks touch and clears the selection; posted one second after a release or an error.
     */
    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            PatternLockView.this.touchBlocked = false;
            PatternLockView.this.clearSelection();
        }
    };
    /**
     * Created without a Looper argument, so it posts to the thread that built the view.
     */
    private Handler handler = new Handler();
    /**
     * Must be set before the first touch, because down and up events call it without a null check.
     */
    private PatternListener listener;

    public interface PatternListener {
        void onPatternStarted();

        void onTouchReleased();

        void onPatternEntered(String pattern);

        void onTouchStarted();
    }

    public PatternLockView(Context context, int size, int hitslop, int highlightRadius, int cellSize) {
        super(context);
        this.gridSize = size;
        this.hitSlop = hitslop;
        this.dotPaint.setAntiAlias(true);
        this.dotPaint.setDither(true);
        this.dotPaint.setColor(getResources().getColor(R.color.dotColor));
        this.pathPaint.setAntiAlias(true);
        this.pathPaint.setDither(true);
        this.pathPaint.setColor(getResources().getColor(R.color.dotColor));
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pathPaint.setStrokeCap(Paint.Cap.ROUND);
        this.pathPaint.setStrokeWidth(getResources().getDimension(R.dimen.pattern_line_width));
        this.cellSize = cellSize;
        // Children are added as cells 1 to 9, so child i - 1 is cell i; every getChildAt(index -
        // 1) lookup depends on this order.
        for (int i = 1; i <= 9; i++) {
            addView(new PatternCell(context, i), new FrameLayout.LayoutParams(this.cellSize, this.cellSize));
        }
        // FrameLayout skips onDraw by default; without this call the pattern path would never be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * One dot, placed by its number in the grid, that pulses when selected and is drawn with its
     * parent's paint.
     */
    private class PatternCell extends View implements ValueAnimator.AnimatorUpdateListener {
        private ValueAnimator animator;
        private int column;
        private int index;
        private float scale = 1.0f;
        private int row;

        public PatternCell(Context context, int index) {
            super(context);
            this.index = index;
            // Example: cell 6 gives column 2 and row 1.
            this.column = (index - 1) % 3;
            this.row = (index - 1) / 3;
            // Moves the view so that its centre sits on the cell's centre point.
            setX(centerX() - (PatternLockView.this.cellSize / 2));
            setY(centerY() - (PatternLockView.this.cellSize / 2));
        }

        public int centerX() {
            // Centre of the column's slot: with gridSize 300, column 2 gives 200 + 50 = 250.
            return this.column * PatternLockView.this.gridSize / 3 + (PatternLockView.this.gridSize / 6);
        }

        public int centerY() {
            return this.row * PatternLockView.this.gridSize / 3 + (PatternLockView.this.gridSize / 6);
        }

        public int getIndex() {
            return this.index;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Scale goes from 1 to 2 and back, which grows the dot's radius.
            this.scale = ((Float) animation.getAnimatedValue("AnimateCircle")).floatValue();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Radius is hitSlop times the current scale, drawn at the view's centre.
            canvas.drawCircle(PatternLockView.this.cellSize / 2, PatternLockView.this.cellSize / 2, PatternLockView.this.hitSlop * this.scale, PatternLockView.this.dotPaint);
        }

        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                // The flags make the vibration happen even if view or system haptic settings are
                // off.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                this.animator = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("AnimateCircle", new float[]{1.0f, 2.0f})});
                this.animator.setInterpolator(new DecelerateInterpolator());
                // One repeat in REVERSE mode grows the dot for 150 ms and then shrinks it for
                // another 150 ms.
                this.animator.setRepeatCount(1);
                this.animator.setRepeatMode(ValueAnimator.REVERSE);
                this.animator.setDuration(150);
                this.animator.addUpdateListener(this);
                this.animator.start();
            }
            invalidate();
        }
    }

    /**
     * Direction from one cell to another in degrees, plus 180, so atan2's range of -180 to 180
     * becomes 0 to 360. Vertical pairs are handled apart from that: upward gives 90, downward or
     * identical centres give 270, matching what the formula gives.
     */
    private int angleBetween(PatternCell from, PatternCell to) {
        double dy = to.centerY() - from.centerY();
        double dx = to.centerX() - from.centerX();
        if (dx != 0.0d) {
            return (int) (Math.toDegrees(Math.atan2(dy, dx)) + 180.0d);
        }
        return dy < 0.0d ? 90 : 270;
    }

    private void handleDown(MotionEvent e) {
        // Restores the normal path colour after an error state.
        this.pathPaint.setColor(getResources().getColor(R.color.dotColor));
        // zero-based index of the 3x3 grid cell under the touch point
        int cellIndex = (((int) e.getX()) / (this.gridSize / 3)) + ((((int) e.getY()) / (this.gridSize / 3)) * 3);
        // Clears any earlier pattern that is still shown before a new one starts.
        Iterator it = this.selectedCells.iterator();
        while (it.hasNext()) {
            Integer i = (Integer) it.next();
            getChildAt(i.intValue() - 1).setSelected(false);
            getChildAt(i.intValue() - 1).setBackgroundResource(0);
        }
        this.currentX = 0;
        this.currentY = 0;
        this.selectedCells.clear();
        // A new touch cancels a pending clear so it cannot wipe the new pattern.
        this.handler.removeCallbacks(this.clearTask);
        if (cellIndex >= 9) {
            this.patternActive = false;
            return;
        }
        PatternCell cell = (PatternCell) getChildAt(cellIndex);
        // The touch must be within three hitSlop of the centre on both axes. If not, no pattern
        // starts here, but a later move onto a cell can start one.
        if (((int) e.getX()) >= (this.hitSlop * 3) + cell.centerX() || ((int) e.getX()) <= cell.centerX() - (this.hitSlop * 3) || ((int) e.getY()) >= (this.hitSlop * 3) + cell.centerY() || ((int) e.getY()) <= cell.centerY() - (this.hitSlop * 3)) {
            this.patternActive = false;
            return;
        }
        this.currentX = cell.centerX();
        this.currentY = cell.centerY();
        this.patternActive = true;
        cell.setSelected(true);
        this.selectedCells.add(Integer.valueOf(cell.getIndex()));
        this.dotPaint.setColor(getResources().getColor(R.color.dotColor));
        if (this.listener != null) {
            this.listener.onPatternStarted();
        }
    }

    private void handleMove(MotionEvent e) {
        this.currentX = (int) e.getX();
        this.currentY = (int) e.getY();
        int cellIndex = (this.currentX / (this.gridSize / 3)) + ((this.currentY / (this.gridSize / 3)) * 3);
        // Skips cells already chosen, so a drag never adds the same cell twice.
        if (cellIndex < 9 && cellIndex > -1 && !this.selectedCells.contains(cellIndex + 1)) {
            PatternCell cell = (PatternCell) getChildAt(cellIndex);
            if (this.currentX < (this.hitSlop * 3) + cell.centerX() && this.currentX > cell.centerX() - (this.hitSlop * 3) && this.currentY < (this.hitSlop * 3) + cell.centerY() && this.currentY > cell.centerY() - (this.hitSlop * 3)) {
                if (this.selectedCells.size() > 0) {
                    // also select a skipped cell lying exactly between the previous and the new one
                    PatternCell preCell = (PatternCell) getChildAt(this.selectedCells.get(this.selectedCells.size() - 1).intValue() - 1);
                    // Example with gridSize 300: cells 1 and 3 have midpoint (150, 50), which is
                    // exactly cell 2's centre, so cell 2 is inserted. Cells 1 and 6 have midpoint
                    // (150, 100), which falls in cell 5's slot but not on its centre (150, 150),
                    // so nothing is inserted.
                    int midX = (preCell.centerX() + cell.centerX()) / 2;
                    int midY = (preCell.centerY() + cell.centerY()) / 2;
                    PatternCell midCell = (PatternCell) getChildAt((midX / (this.gridSize / 3)) + ((midY / (this.gridSize / 3)) * 3));
                    if (!(midCell.getIndex() == cell.getIndex() || this.selectedCells.contains(Integer.valueOf(midCell.getIndex())) || midCell.centerX() != midX || midCell.centerY() != midY)) {
                        midCell.setSelected(true);
                        // Turns the previous cell toward the inserted middle cell.
                        preCell.setRotation(angleBetween(midCell, preCell) - 90);
                        this.selectedCells.add(Integer.valueOf(midCell.getIndex()));
                    }
                } else {
                    // The first cell reached by a drag starts the pattern when the down event
                    // missed every cell.
                    this.patternActive = true;
                    if (this.listener != null) {
                        this.listener.onPatternStarted();
                    }
                }
                cell.setSelected(true);
                if (this.selectedCells.size() > 0) {
                    PatternCell preCell2 = (PatternCell) getChildAt(this.selectedCells.get(this.selectedCells.size() - 1).intValue() - 1);
                    // Turns the previous cell toward the new one before the new cell is added to
                    // the list.
                    preCell2.setRotation(angleBetween(cell, preCell2) - 90);
                }
                this.selectedCells.add(Integer.valueOf(cell.getIndex()));
            }
        }
        invalidate();
    }

    private void handleUp(MotionEvent e) {
        if (this.patternActive) {
            this.handler.removeCallbacks(this.clearTask);
            // Leaves the finished pattern on screen for one second, then clears it.
            this.handler.postDelayed(this.clearTask, 1000);
            if (this.selectedCells.size() > 0 && this.listener != null) {
                int selected = 0;
                Iterator it = this.selectedCells.iterator();
                while (it.hasNext()) {
                    // Digits in selection order: cells 1, 5, 9 give 159. At most nine unique
                    // digits keep the value below the int limit.
                    selected = (selected * 10) + ((Integer) it.next()).intValue();
                }
                this.listener.onPatternEntered(String.valueOf(selected));
            }
            this.patternActive = false;
            Log.i("skTest", "doUp");
            invalidate();
        }
    }

    /**
     * Resets cells, rotation state lists and paint; unlike reset, it does not change touchBlocked.
     */
    private void clearSelection() {
        Log.i("skTest", "clear");
        this.patternActive = false;
        Iterator it = this.selectedCells.iterator();
        while (it.hasNext()) {
            Integer i = (Integer) it.next();
            getChildAt(i.intValue() - 1).setSelected(false);
            getChildAt(i.intValue() - 1).setBackgroundResource(0);
        }
        this.currentX = 0;
        this.currentY = 0;
        this.selectedCells.clear();
        this.dotPaint.setColor(getResources().getColor(R.color.dotColor));
        invalidate();
    }

    public void reset() {
        this.touchBlocked = false;
        clearSelection();
    }

    public void setError() {
        this.touchBlocked = true;
        Log.i("skTest", "setError");
        this.dotPaint.setColor(getResources().getColor(R.color.pattern_error_color));
        this.pathPaint.setColor(getResources().getColor(R.color.pattern_error_color));
        // A single cell is cleared at once and no clear task is posted, so touch stays blocked
        // until reset or setBlockTouch(false).
        if (this.selectedCells.size() == 1) {
            clearSelection();
            return;
        }
        this.handler.removeCallbacks(this.clearTask);
        this.handler.postDelayed(this.clearTask, 1000);
        // The cells stay in the list, so the path is still drawn in the error colour until the
        // clear task runs.
        for (int i = 0; i < this.selectedCells.size(); i++) {
            getChildAt(this.selectedCells.get(i).intValue() - 1).setSelected(false);
        }
        invalidate();
    }

    public void disableInput() {
        // Cancels the pending clear so the current pattern stays shown while input is off.
        this.handler.removeCallbacks(this.clearTask);
        this.touchBlocked = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.selectedCells.size() > 0) {
            // rewind empties the path but keeps its memory for the next frame.
            this.path.rewind();
            PatternCell firstCell = (PatternCell) getChildAt(this.selectedCells.get(0).intValue() - 1);
            this.path.moveTo(firstCell.centerX(), firstCell.centerY());
            for (int i = 1; i < this.selectedCells.size(); i++) {
                PatternCell nextCell = (PatternCell) getChildAt(this.selectedCells.get(i).intValue() - 1);
                this.path.lineTo(nextCell.centerX(), nextCell.centerY());
            }
            if (this.patternActive) {
                // The last line follows the finger only while a drag is in progress.
                this.path.lineTo(this.currentX, this.currentY);
            }
            canvas.drawPath(this.path, this.pathPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns false so blocked events are not consumed.
        if (this.touchBlocked) {
            return false;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.listener.onTouchStarted();
                handleDown(e);
                return true;
            case MotionEvent.ACTION_UP:
                this.listener.onTouchReleased();
                handleUp(e);
                // Reports the release as a click for accessibility services.
                performClick();
                return true;
            case MotionEvent.ACTION_MOVE:
                handleMove(e);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel finishes the pattern like a release, but does not call onTouchReleased.
                handleUp(e);
                return true;
            default:
                return false;
        }
    }

    public void setBlockTouch(boolean block) {
        this.touchBlocked = block;
    }

    public void setPatternListener(PatternListener listener) {
        this.listener = listener;
    }
}
