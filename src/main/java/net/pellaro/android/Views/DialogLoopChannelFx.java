/*
 * Shows a full-screen dialog that edits one loop channel's effects: two seek bars write reverb and
 * delay send levels into the channel, a list shows the channel's effect chain, and buttons add
 * effects or open the EQ editor. All view setup in onCreate runs between channel.startInit() and
 * channel.stopInit(). Every change to the chain (add, remove, reorder, context-menu delete) is
 * applied to the channel first and then announced with notifyDataSetChanged on the adapter built
 * from channel.getEffects(). Adds and deletes also call updateUI to refresh the button states.
 * Quota checks from ModelQuotas decide whether effects can be added and whether the EQ can be
 * opened.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBankLoopChannel;
import net.pellaro.android.Models.ModelEffect;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Channel FX Dialog
 */
public class DialogLoopChannelFx extends Dialog {
    /**
     * Hard cap on effects per channel. Once the chain reaches it, updateUI disables the add button
     * whatever the "fxs" quota allows.
     */
    private static int MAX_EFFECTS_CHANNELS = 3;
    /**
     * Owning activity. It supplies showSave, saveBank and togglePlay for the Apply button, the
     * string resources, and the menu inflater.
     */
    ActUnitAbs act;
    ModelBankLoopChannel channel;

    Button bAddEffect;
    Button bEq;
    Button bApply;
    TextView textFx1, textFx2;
    SeekBar seekProgress1, seekProgress2;

    ListEffectAdapter listEffectAdapter;
    ListTouchInterceptor listEffects;
    ImageView imageEqBypass;

    /**
     * Only stores references. No views exist until onCreate runs.
     */
    public DialogLoopChannelFx(ActUnitAbs act, ModelBankLoopChannel channel) {
        super(act, R.style.PellaroThemeDialog);
        this.act = act;
        this.channel = channel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this dialog has focus.
        this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestFeature must come before setContentView; Android throws if content has already
        // been added.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.dialog_loop_channel_fx);

        // Paired with stopInit below. Setup writes made to the channel through listener callbacks
        // fall inside this bracket.
        channel.startInit();

        bApply = (Button) findViewById(R.id.ButtonApply);
        // Apply saves the bank when the activity reports showSave, and otherwise toggles playback.
        bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (act.showSave) {
                    act.saveBank();
                } else {
                    act.togglePlay();
                }
            }

        });


        TextView textTitle = (TextView) findViewById(R.id.title);
        textTitle.setText(channel.getName());

        // bindings

        textFx1 = (TextView) findViewById(R.id.TextFx1);
        textFx2 = (TextView) findViewById(R.id.TextFx2);

        seekProgress1 = (SeekBar) findViewById(R.id.SeekFx1);
        // The progress is set before the listener is attached, so no callback fires here. That is
        // why the label is written by hand further down.
        seekProgress1.setProgress(channel.getFx1());
        seekProgress1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Fires for user and programmatic changes alike. It stores the value and relabels it
            // as a percentage, e.g. progress 40 gives "<reverb string>: 40%".
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                channel.setFx1(progress);
                textFx1.setText(act.getString(R.string.reverb) + ": " + Integer.toString(progress) + "%");
            }
        });
        textFx1.setText(act.getString(R.string.reverb) + ": " + Integer.toString(channel.getFx1()) + "%");

        seekProgress2 = (SeekBar) findViewById(R.id.SeekFx2);
        seekProgress2.setProgress(channel.getFx2());
        seekProgress2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                channel.setFx2(progress);
                textFx2.setText(act.getString(R.string.delay) + ": " + Integer.toString(progress) + "%");
            }
        });
        textFx2.setText(act.getString(R.string.delay) + ": " + Integer.toString(channel.getFx2()) + "%");

        listEffects = (ListTouchInterceptor) findViewById(R.id.ListEffects);
        // Hint 0 is transparent, which keeps the list background from flashing a solid colour
        // while scrolling.
        listEffects.setCacheColorHint(0);
        listEffects.setVerticalFadingEdgeEnabled(false);

        listEffectAdapter = new ListEffectAdapter(this.getContext(), channel.getEffects());
        listEffects.setAdapter(listEffectAdapter);

        // After a removal the count drops, so updateUI runs to re-enable the add button if the
        // chain is now under the cap.
        listEffects.setRemoveListener(new ListTouchInterceptor.RemoveListener() {
            public void remove(int which) {
                channel.deleteEffect(which);
                listEffectAdapter.notifyDataSetChanged();

                updateUI();
            }
        });
        // Reordering leaves the count unchanged, so only the adapter is refreshed.
        listEffects.setDropListener(new ListTouchInterceptor.DropListener() {
            public void drop(int from, int to) {
                channel.moveEffect(from, to);
                listEffectAdapter.notifyDataSetChanged();
            }
        });
        listEffects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                editEffect(position);
            }
        });
        // Long-pressing an item opens the menu built in onCreateContextMenu; the choice is handled
        // in onContextItemSelected.
        registerForContextMenu(listEffects);

        bAddEffect = (Button) findViewById(R.id.ButtonAddEffect);
        bAddEffect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Two gates: the "loop_effects" feature, then the "fxs" total checked against the
                // current count. Because && short-circuits, the total is checked only if the
                // feature check passes.
                if (ModelQuotas.instance().controlFeature(act, "loop_effects")
                        && ModelQuotas.instance().controlTotal(act, "fxs", channel.getEffects().size())) {
                    DialogList list = new DialogList(getContext(), getContext().getString(R.string.effect_select), App.effectsLoopNames);
                    // Marks the locked effects in the picker, passing whether the "restrictions"
                    // feature is held.
                    list.setPaidItems(ModelEffect.getLoopLockedEffects(), ModelQuotas.instance().hasFeature("restrictions"));
                    list.setListener(new DialogList.DialogListListener() {
                        public void onOptionSelected(int which) {
                            // `which` indexes both App.effectsLoopNames and
                            // ModelEffect.EFFECT_LOOPS, so the two arrays must be in the same
                            // order. Unlocked effects are added at once; locked ones also need the
                            // "restrictions" check to pass.
                            if (!Util.in_array(ModelEffect.getLoopLockedEffects(), which)
                                    || ModelQuotas.instance().controlFeature(act, "restrictions", App.effectsLoopNames[which])) {
                                channel.addEffect(ModelEffect.EFFECT_LOOPS[which]);
                                listEffectAdapter.notifyDataSetChanged();

                                updateUI();
                            }
                        }
                    });
                    list.show();
                }
            }
        });

        bEq = (Button) findViewById(R.id.ButtonEq);
        bEq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The EQ editor opens only if the "restrictions" check passes for the channel EQ.
                if (ModelQuotas.instance().controlFeature(act, "restrictions", act.getString(R.string.channel_eq))) {

                    DialogEq dialog = new DialogEq(act, channel);
                    // DialogEq can enable the EQ or change its bypass, so the button text and
                    // bypass icon are refreshed when it closes.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            updateEq();
                        }
                    });
                    dialog.show();
                }
            }
        });

        imageEqBypass = (ImageView) findViewById(R.id.ToggleBypass);
        imageEqBypass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Updates the icon straight away, using the same state-to-drawable mapping as
                // updateEq.
                channel.toggleEqBypass();
                if (channel.isEqBypass()) {
                    imageEqBypass.setImageResource(R.drawable.btn_bypass_on);
                } else {
                    imageEqBypass.setImageResource(R.drawable.btn_bypass_off);
                }
            }
        });

        // Runs once all views are bound, because updateUI touches bEq, bAddEffect and
        // imageEqBypass.
        updateUI();

        channel.stopInit();

        // Applied last so the font change reaches every view already in the decor tree.
        Util.changeFont((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * Syncs the lock icons and the add button with the quotas and the chain size. Example with a
     * cap of 3 and an "fxs" total of 2: with 1 effect the button is enabled with no icon. With 2
     * it stays enabled and shows locked or unlocked depending on "restrictions". With 3 it is
     * disabled and its icon is left as it was.
     */
    private void updateUI() {
        // EQ
        if (!ModelQuotas.instance().hasFeature("restrictions")) {
            bEq.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.locked, 0);
        } else {
            bEq.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unlocked, 0);
        }
        // EFX
        if (channel.getEffects().size() < MAX_EFFECTS_CHANNELS) {
            this.bAddEffect.setEnabled(true);
            if (channel.getEffects().size() >= ModelQuotas.instance().getTotal("fxs")) {
                if (!ModelQuotas.instance().hasFeature("restrictions")) {
                    this.bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.locked, 0);
                } else {
                    this.bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unlocked, 0);
                }
            } else {
                this.bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            this.bAddEffect.setEnabled(false);
        }

        updateEq();
    }

    /**
     * The bypass toggle shows only when the EQ is enabled. INVISIBLE keeps its layout space so
     * nothing shifts when it reappears. The button reads "edit" or "add" to match.
     */
    private void updateEq() {
        if (channel.isEqEnabled()) {
            imageEqBypass.setVisibility(View.VISIBLE);
            bEq.setText(act.getString(R.string.edit));
        } else {
            imageEqBypass.setVisibility(View.INVISIBLE);
            bEq.setText(act.getString(R.string.add));
        }

        if (channel.isEqBypass()) {
            imageEqBypass.setImageResource(R.drawable.btn_bypass_on);
        } else {
            imageEqBypass.setImageResource(R.drawable.btn_bypass_off);
        }
    }

    /**
     * Opens the editor on the effect at that list position. No refresh of this dialog follows when
     * it closes.
     */
    protected void editEffect(int position) {
        DialogEffect dialog = new DialogEffect(act, channel.getEffect(position));
        dialog.show();
    }

    // items context

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.effect);
        act.getMenuInflater().inflate(R.menu.effect_contextual, menu);
    }

    /**
     * Dialog menu selections arrive here, so every item is routed to the context-item handler.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return onContextItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast relies on the menu having been opened from the list registered above, which
        // reports an adapter position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.ItemEdit:
                editEffect(info.position);
                return true;
            // Same steps as the remove listener, plus an explicit invalidate of the list.
            case R.id.ItemDelete:
                channel.deleteEffect(info.position);
                listEffectAdapter.notifyDataSetChanged();
                listEffects.invalidate();

                updateUI();
                return true;
        }
        return super.onContextItemSelected(item);
    }
}
