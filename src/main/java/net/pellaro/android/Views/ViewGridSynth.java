package net.pellaro.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelBankSynthNote;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

/**
 * Main grid for note selection.
 */
public class ViewGridSynth extends View
implements
	BankPlayer.OnPlayerProgressListener
{
	private ActUnitSynth	controller;
	private WindowManager	mWinMgr;
	
	// notes and data
	private ModelBankSynthNote[]	notes;
	private ModelBankSynthNote	currentNote;
	private int			octave;
	
	// constants
	private int		initialY			= 0;
	private int		initialX			= 35;
	private int		gridColumns		= ModelBankSynth.SYNTH_TIMES_COMPAS;
	private int		gridColumnBase	= 0;
	private int		gridGroups			= 4;	// every how many sixteenth the spacing should be taken off
	private int		gridGroupsSpace	= 0;
	private int		gridRowSpace		= 0;	// space between track rows in pixels
	private int		beatSizeX			= 27;
	private int		beatSizeY			= 27;
	private int		drawMode;
	
	// playback controls
	private float	progress	= 0;
	
	// touch recognition
	private static final int	MOVES_THRESHOLD	= 8;
	private ModelBankSynthNote	lastNote;
	private int			lastTime			= -1;
	private int			countMoves		= 0;
	private ArrayList<Integer>	shiftXLimits;
	private ArrayList<Integer>	shiftYLimits;
	private boolean		lastNoteSounded	= false;
	private int			lastDuration		= 0;	// length of the anchor cell at DOWN, given back when a stroke is dropped
	
	// scale factor
	final float	scale	= getContext().getResources().getDisplayMetrics().density;
	
	// colors
	private Paint				backPaint			= new Paint();
	private Paint				paintGrid;
	private Paint				paintDivision;
	private Paint				paintStamp;
	private Paint				paintNoteWhite;
	private Paint				paintNoteBlack;
	private Paint				paintSelectedNote;
	private NinePatchDrawable	beatStampOn;
	private NinePatchDrawable	beatStampOff;
	private NinePatchDrawable	beatStampOffStrong1;
	private NinePatchDrawable	beatStampOffStrong5;
	private NinePatchDrawable	beatStampOnCurrent;
	private NinePatchDrawable	beatStampOffCurrent;
	private Bitmap			bitNoteWhite;
	private Bitmap			bitNoteBlack;
	private Bitmap			bitNoteSelectedWhite;
	private Bitmap			bitNoteSelectedBlack;
	
	public ViewGridSynth(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// background
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);
		
		// grid
		paintGrid = new Paint();
		paintGrid.setColor(Color.GRAY);
		paintGrid.setStrokeWidth(1);
		paintGrid.setStyle(Paint.Style.STROKE);
		paintDivision = new Paint();
		paintDivision.setColor(Color.parseColor("#d2d2d2"));
		paintDivision.setStyle(Paint.Style.STROKE);
		paintDivision.setStrokeWidth(1);
		
		paintStamp = new Paint();
		
		// note paints
		paintNoteWhite = new Paint();
		paintNoteWhite.setTextSize(14 * scale + 0.5f);
		paintNoteWhite.setStyle(Paint.Style.FILL);
		paintNoteWhite.setAntiAlias(true);
		paintNoteWhite.setColor(Color.BLACK);
		paintNoteWhite.setTypeface(Util.fontNormal);
		// The copy keeps text size, style, anti-aliasing and typeface, so only the color differs
		// between note paints.
		paintNoteBlack = new Paint(paintNoteWhite);
		paintNoteBlack.setColor(Color.WHITE);
		paintSelectedNote = new Paint(paintNoteWhite);
		paintSelectedNote.setTypeface(Util.fontNormal);
		paintSelectedNote.setColor(Color.WHITE);
		
		// load resources
		if(context.getClass() == ActUnitSynth.class)
		{
			beatStampOn			= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_on);
			beatStampOff		= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_off);
			beatStampOffStrong1	= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_off_strong_1);
			beatStampOffStrong5	= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_off_strong_5);
			beatStampOnCurrent	= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_on_current);
			beatStampOffCurrent	= (NinePatchDrawable)getResources().getDrawable(R.drawable.synth_off_current);
			bitNoteWhite		= BitmapFactory.decodeResource(getResources(), R.drawable.note_normal_white);
			bitNoteBlack		= BitmapFactory.decodeResource(getResources(), R.drawable.note_normal_black);
			bitNoteSelectedWhite= BitmapFactory.decodeResource(getResources(), R.drawable.note_selected_white);
			bitNoteSelectedBlack= BitmapFactory.decodeResource(getResources(), R.drawable.note_selected_black);
		}
	}
	
	/**
	 * Hack. No control after inflating
	 * @param act
	 */
	public void setController(ActUnitSynth act){
		controller = act;
		mWinMgr = (WindowManager)controller.getSystemService(Context.WINDOW_SERVICE);
		// Converts dp to pixels in place, so each call scales again. For example, 35 at density
		// 2.0 becomes 70. beatSizeX is not scaled here because onSizeChanged derives it from the
		// width.
		initialX = (int)(initialX * scale + 0.5f);
		beatSizeY = (int)(beatSizeY * scale + 0.5f);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the parent's specs and takes the full display width. mWinMgr is set only in
		// setController, so measuring before that throws NullPointerException.
		setMeasuredDimension(mWinMgr.getDefaultDisplay().getWidth(), getGridHeight());
	}
	
	protected int getGridHeight()
	{
		// Row count times row pitch. For example, 12 notes at 54 px gives 648 px. Without notes it
		// falls back to 200 dp.
		return (notes != null) ? notes.length * (beatSizeY + gridRowSpace): (int)(200 * scale + 0.5f);
	}
	
	public void setDrawMode(int id)
	{
		this.drawMode = id;
	}
	
	public int getDrawMode()
	{
		return this.drawMode;
	}
	
	public void setCompas(int currentCompas)
	{
		// gridColumnBase is the absolute time of the first visible column. For example, compas 2
		// gives 32.
		gridColumnBase = gridColumns * (currentCompas);
	}
	
	public int getCompas()
	{
		return gridColumnBase / gridColumns;
	}
	
	public void setNotes(ModelBankSynthNote[] newNotes, int newOctave)
	{
		// notes
		notes = newNotes;
		octave = newOctave;
		
		// onDraw matches the selection by identity, so a note from the previous array must not
		// stay selected.
		currentNote = null;
		
		// hack shift
		shiftXLimits = new ArrayList<Integer>();
		for(int i=1; i< gridGroups; i++)
		{
			int shift = initialX + (beatSizeX * gridColumns / gridGroups + gridGroupsSpace) * i;
			shiftXLimits.add(shift);
		}
		
		// vertical hacks
		shiftYLimits = new ArrayList<Integer>();
		for(int i=1; i< notes.length; i++)
		{
			int shift = initialY + (beatSizeY + gridRowSpace) * i;
			shiftYLimits.add(shift);
		}
		invalidate();
	}
	
	@Override
	public int getProgressPoints(){
		return gridColumns;
	}
	
	@Override
	public void onPlayerProgressChange(float progress){
		this.progress = progress;
		invalidate();
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		invalidate();
		int gridWidth = w - initialX;
		// Integer division leaves the remainder unused at the right edge. For example, width 720
		// with initialX 70 gives 650 / 16 = 40 px.
		beatSizeX = gridWidth / gridColumns;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// hack garbage free out of redraw
		if(notes == null) return;
		
		// paint background
		canvas.drawPaint(backPaint);
		
		// positioning and calculations
		int shiftX;
		
		int shiftY = 0;
		int left, top;
		int globalBeat = -1;
		// -1 means no column is highlighted. The result is a visible column index, not an absolute
		// time. For example, progress 0.5 gives 0.5 * 17 = column 8.
		if(progress > 0.0001) globalBeat = (int)( progress * (gridColumns + 1));
		for (int i = 0; i< notes.length; i++)
		{
			// for each note
			ModelBankSynthNote note = notes[i];
			top = beatSizeY * i + initialY + shiftY;
			Paint p;
			
			// Key color depends on the controller's base note, so setController must have run
			// before drawing.
			if(note.isWhite(controller.getBaseNote()))
			{
				p = paintNoteWhite;
				if(note == currentNote)
				{
					canvas.drawBitmap(bitNoteSelectedWhite, 0, top, p);
				}else{
					canvas.drawBitmap(bitNoteWhite, 0, top, p);
				}
			}
			else
			{
				p = paintNoteBlack;
				if(note == currentNote)
				{
					canvas.drawBitmap(bitNoteSelectedBlack, 0, top, p);
				}else{
					canvas.drawBitmap(bitNoteBlack, 0, top, p);
				}
			}
			canvas.drawText(note.getNoteName(controller.getBaseNote()), 4, beatSizeY - 10 + top, p);
			
			// off empty stamps
			shiftY += gridRowSpace;
			shiftX = 0;
			// Pass one draws an off stamp in every cell. On stamps come in a second pass so they
			// cover these and the division lines, and they may span several columns.
			for (int col=gridColumns - 1; col >= 0; col--)
			{
				if(col % gridGroups == 0 && col!= 0 && col!= gridColumns) shiftX += gridGroupsSpace;
				left = beatSizeX * col + initialX + shiftX;
				
				// draw beat-time playback line
				if(col == globalBeat)
				{
					beatStampOffCurrent.setBounds(left, top, left+beatSizeX, top+beatSizeY);
					beatStampOffCurrent.draw(canvas);
				}else{
					// regular stamps
					if (note.isStrong1())
					{
						beatStampOffStrong1.setBounds(left, top, left+beatSizeX, top+beatSizeY);
						beatStampOffStrong1.draw(canvas);
					}
					else if (note.isStrong5())
					{
						beatStampOffStrong5.setBounds(left, top, left+beatSizeX, top+beatSizeY);
						beatStampOffStrong5.draw(canvas);
					}
					else
					{
						beatStampOff.setBounds(left, top, left+beatSizeX, top+beatSizeY);
						beatStampOff.draw(canvas);
					}
				}
			}
		}
		
		// after iterations
		// draw grid chords
		float x, y2;
		y2 = getGridHeight();
		// Five lines at columns 0, 4, 8, 12 and 16, shifted 1 px right.
		for(int i=0; i<5; i++){
			x = initialX + 4 * i * beatSizeX + 1;
			canvas.drawLine(x, initialY, x, y2, paintDivision);
		}
		
		// second iteration: on stamps
		for (int i = 0; i< notes.length; i++)
		{
			// for each note
			ModelBankSynthNote note = notes[i];
			top = beatSizeY * i + initialY + shiftY;
			shiftY += gridRowSpace;
			shiftX = 0;
			
			// on stamps
			for (int beat=gridColumns - 1; beat >= 0; beat--)
			{
				if(beat % gridGroups == 0 && beat!= 0 && beat!= gridColumns) shiftX += gridGroupsSpace;
				left = beatSizeX * beat + initialX + shiftX;
				
				// on stamps
				if(note.isPressed(gridColumnBase+beat))
				{
					// A note stretches over its whole duration. For example, duration 3 at 40 px
					// is 120 px wide, covering later cells.
					int right = left + beatSizeX * note.getDuration(gridColumnBase+beat);
					if(beat == globalBeat)
					{
						beatStampOnCurrent.setBounds(left, top, right, top+beatSizeY);
						beatStampOnCurrent.draw(canvas);
					}else{
						beatStampOn.setBounds(left, top, right, top+beatSizeY);
						beatStampOn.draw(canvas);
					}
				}
			}
		}
	}
	
	// == TOUCH EVENTS ==
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		ModelBankSynthNote note = getTouchNote(y);
		if(note == null) return false;
		
		// get touched time
		int time = getTouchTime(x, note, false);
		
		// check limits
		if(time < 0 || time >= ModelBankSynth.SYNTH_TIMES)
		{
			// A touch in the label area toggles the row's selection; a stroke that slides in does not.
			if(time == -1 && action == MotionEvent.ACTION_DOWN)
			{
				// user pressing outside 0 limit - select note
				if(note==currentNote) currentNote=null;
				else currentNote=note;
				controller.onSelectNote(currentNote);
				invalidate();
			}
			// A stroke that leaves the grid is dropped: its anchor cell gets back its length at
			// DOWN, and clearing lastTime makes later MOVE and UP events skip it. A release here
			// neither presses nor toggles.
			if(lastNote != null && lastTime != -1) lastNote.pressTemp(lastTime, lastDuration);
			lastTime = -1;
			return false;
		}
		
		if(action == MotionEvent.ACTION_DOWN)
		{
			// get original touched time - could recycle code...
			time = getTouchTime(x, note, true);
			
			// start counting moves
			lastNote = note;
			lastTime = time;
			// Remembered so only a cell that was empty at DOWN triggers onChangeNote.
			lastNoteSounded = note.isPressed(time);
			lastDuration = note.getDuration(time);
			countMoves = 0;
		}
		
		else if(lastNote != null && lastTime != -1)
		{
			// if needed differentiate between moving and tapping
			if(action == MotionEvent.ACTION_MOVE)
			{
				countMoves++;
				// The first 8 MOVE events count as tap jitter. From the ninth on, the gesture is a
				// drag.
				if(countMoves > MOVES_THRESHOLD)
				{
					// movement of a certain threshold should extend stroke - relatively
					int noteLength = time - lastTime + 1;
					if (noteLength > 0)
					{
						// extend stroke
						lastNote.pressTemp(lastTime, noteLength);
						// sound only on newly added notes (i.e last note was not pressed)
						if(!lastNoteSounded)
						{
							controller.onChangeNote(lastNote, lastTime);
							lastNoteSounded = true;
						}
						invalidate();
					}
					return true;
				}
			}
			
			if(action == MotionEvent.ACTION_UP)
			{
				int noteLength = time - lastTime +1;
				// A drag commits its stroke with press, replacing the pressTemp preview. Anything
				// else toggles the anchor cell.
				if (countMoves > MOVES_THRESHOLD && noteLength > 0){
					// press full stroke
					lastNote.press(lastTime, noteLength);
				}else{
					lastNote.toggle(lastTime);
				}
				// sound only on newly added notes (i.e last note was not pressed)
				if(!lastNoteSounded)
				{
					controller.onChangeNote(lastNote, lastTime);
					lastNoteSounded = true;
				}
				lastTime = -1;
				lastNote = null;
				
				// update graphics
				invalidate();
			}
			if (action == MotionEvent.ACTION_CANCEL){
				// Gives the anchor cell back its length at DOWN, dropping the stroke's preview.
				lastNote.pressTemp(lastTime, lastDuration);
				lastNote = null;
				lastTime = -1;
			}
		}
		
		return true;
	}
	
	private int getTouchTime(int x, ModelBankSynthNote note, boolean scanOriginal)
	{
		int time;
		
		// shift applied to the touch position, currently none
		int shiftX = 0;
		
		// remove shifts (hacked)
		x = x - initialX - shiftX;
		// -1 tells onTouchEvent the touch hit the note labels.
		if (x < 0)
		{
			// targets the lower 0 boundary return value
			time = -1;
		}
		else
		{
			// get normal beat position (one beat = one sixteenth)
			time = x / beatSizeX;
			if (time >= ModelBankSynth.SYNTH_TIMES)
			{
				// The 64 limit applies to the visible column, before the page base is added.
				time = -2;
			}
			else
			{
				// process virtual beat times to original times if requested
				if(scanOriginal)
				{
					// look up original
					time = note.getOriginalTime(time, gridColumnBase);
					if (time > -1)
					{
						// received overloaded time - return as original
					}
					else
					{
						// no original found - virtual time
						time = gridColumnBase + x / beatSizeX;
					}
				}
				else
				{
					// get current virtual time
					time = gridColumnBase + x / beatSizeX;
				}
			}
		}
		return time;
	}
	
	private ModelBankSynthNote getTouchNote(int y)
	{
		// find note row
		int row = (y - initialY - 0) / beatSizeY;
		
		// limit touches outside grid to standard limits
		if(row < 0) row = 0;
		if(row >= notes.length) row = notes.length -1;

		return notes[row];
	}
	
	public void debugEvent(MotionEvent event)
	{
		String act = "";
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				act = "DOWN";
			break;
			case MotionEvent.ACTION_UP:
				act = "UP";
			break;
			case MotionEvent.ACTION_MOVE:
				act = "MOVE";
			break;
			case MotionEvent.ACTION_CANCEL:
				act = "CANCEL";
			break;
			case MotionEvent.ACTION_OUTSIDE:
				act = "OUTSIDE";
			break;
			default:
			break;
		}
		for (int i = 0; i < event.getHistorySize(); i++)
		{
			Log.v("Historical", "X: " + event.getHistoricalX(i) + " Y: " + event.getHistoricalY(i) + " Press: " + event.getHistoricalPressure(i));
		}
		Log.v("Action: " + act + " Point: ", "X: " + event.getX() + " Y: " + event.getY() + " Press: " + event.getPressure());
	}
	
	public void debugNote(ModelBankSynthNote note, int time, MotionEvent event)
	{
		String act = "";
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				act = "DOWN";
			break;
			case MotionEvent.ACTION_UP:
				act = "UP";
			break;
			case MotionEvent.ACTION_MOVE:
				act = "MOVE";
			break;
			case MotionEvent.ACTION_CANCEL:
				act = "CANCEL";
			break;
			case MotionEvent.ACTION_OUTSIDE:
				act = "OUTSIDE";
			break;
			default:
			break;
		}
		Log.v("Action: " + act + " Point: ", "X: " + event.getX() + " Y: " + event.getY() + " Press: " + event.getPressure());
		Log.v("Note", note.getNoteName(controller.getBaseNote())+ " at " + time + " " + act + "    last time: " + lastTime);
	}
	
	public void onDestroy()
	{
		// After recycling, onDraw must not run again: it draws these bitmaps without null checks.
		if(bitNoteBlack != null)
		{
			bitNoteBlack.recycle();
			bitNoteBlack = null;
		}
		if(bitNoteSelectedBlack != null)
		{
			bitNoteSelectedBlack.recycle();
			bitNoteSelectedBlack = null;
		}
		if(bitNoteWhite != null)
		{
			bitNoteWhite.recycle();
			bitNoteWhite = null;
		}
		if(bitNoteSelectedWhite != null)
		{
			bitNoteSelectedWhite.recycle();
			bitNoteSelectedWhite = null;
		}
	}
}
