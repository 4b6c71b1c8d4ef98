/*
 * Builds a screen for entering one meter reading, either as the index shown on the meter or as a
 * billed quantity, using a custom keypad, a live difference and cost line, a date, a price,
 * sharing, a note and a photo. The constructor chooses the meter and the starting state. build()
 * then creates the views once, and refresh() rebuilds the parts that depend on meter and mode.
 * compute() redraws the live result from the digits buffer, previous() and the price field. The
 * host activity must forward camera and gallery results to onResult, and save() posts a JSON
 * payload from a worker thread. Every UI update from a worker thread comes back through the
 * main-looper handler.
 */
package fr.ixtedor.consos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Saisie d'un relevé : choix du compteur + mode (index / quantité), pavé
 * numérique, calcul en direct, prix, date, partage, note et photo.
 *
 * <p>Modèle mental : en mode index, le but est de taper ce qui est affiché sur
 * le compteur — l'appli calcule l'écart et l'affiche avant l'envoi.</p>
 */
final class ReadingForm {

    /**
     * Callback run on the main thread after a successful save, receiving the summary message built
     * in save().
     */
    interface Done { void onSaved(String message); }

    /**
     * Vertical container that build() fills with every view; it is the only view this class
     * exposes.
     */
    final LinearLayout root;

    private final Activity activity;
    private final Prefs prefs;
    /**
     * Main-looper handler; the worker threads in onResult and save post all their view and state
     * changes through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Compact mode uses smaller value text and keys, and leaves out the share and note fields, so
     * share and notesField stay null.
     */
    private final boolean compact;
    private final Model.Entry editing;   // non-null = édition d'une saisie existante
    private final Done done;

    /**
     * Meter being entered; null only when no writable meter exists, in which case build shows a
     * message and refresh, compute and save return early.
     */
    private Model.Meter meter;
    /** Appelé quand l'utilisateur choisit un autre compteur via les puces. */
    Runnable onMeterChange;
    /**
     * True means the digits are a new index whose difference from previous() is the consumption;
     * false means the digits are the quantity itself.
     */
    private boolean indexMode = true;
    /**
     * Chosen day in epoch milliseconds; pickDate replaces it with local midnight of the picked
     * date.
     */
    private long day;
    /**
     * Keypad buffer using a decimal comma; press() keeps it to at most 14 integer characters and 2
     * decimals, and empty means no value typed.
     */
    private String digits = "";
    /**
     * Null when no photo is pending; cleared by tapping the thumbnail and after a successful save.
     */
    private String photo;          // photo encodée (champ « photo »)

    private TextView modeIndex, modeQty, saveBtn, result, dateBtn, valueLabel;
    private TextView valueView;
    private EditText priceField, notesField;
    /**
     * Only non-null while refresh has placed the start-index field in prevBox; refresh resets it
     * before rebuilding.
     */
    private EditText startField;          // saisie de l'index de départ
    private LinearLayout prevBox, chipsRow, photoRow;
    private ImageView photoView;
    /**
     * Set for the duration of the save request so that repeated taps on the save button send only
     * one request.
     */
    private boolean saving;
    /**
     * Null in compact mode; save then falls back to the edited entry's visibility or the stored
     * preference.
     */
    private Form.Share share;
    /**
     * Meter chips tagged with their meter id; refresh compares each tag with meter.id to highlight
     * the current one.
     */
    private final List<TextView> meterChips = new ArrayList<>();

    /**
     * Request codes passed to startActivityForResult; onResult ignores any other code.
     */
    static final int REQ_CAMERA = 81, REQ_GALLERY = 82;

    /**
     * Meter choice order: the preselected meter, else the writable meter whose id matches
     * prefs.lastMeter(), else the first writable meter, else null.
     */
    ReadingForm(Activity activity, Model.Meter preselect, Model.Entry editing,
                boolean compact, Done done) {
        this.activity = activity;
        this.prefs = new Prefs(activity);
        this.compact = compact;
        this.editing = editing;
        this.done = done;

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        List<Model.Meter> writable = Store.I.writable(prefs);
        meter = preselect;
        if (meter == null) {
            for (Model.Meter m : writable) if (m.id == prefs.lastMeter()) meter = m;
        }
        if (meter == null && !writable.isEmpty()) meter = writable.get(0);

        // Editing keeps the entry's own date; a new entry starts on today.
        day = Ui.parseDay(editing != null ? editing.date : Ui.isoDay(System.currentTimeMillis()));
        if (editing != null) {
            indexMode = editing.isIndex;
            // Prefills the buffer from the edited value, converted to the comma form the keypad
            // uses.
            digits = trim(indexMode ? editing.reading : editing.quantity);
        } else if (meter != null && !meter.hasIndex() && meter.entries.size() > 0
                && meter.legacy.isEmpty()) {
            indexMode = false;
        }

        // Meter chips are offered only for a fresh entry with no preselection; build must run
        // before refresh because refresh writes into the views build creates.
        build(preselect == null && editing == null, writable);
        refresh();
    }

    /**
     * Formats with two decimals via Ui.api and swaps the dot for the keypad's comma.
     */
    private static String trim(double v) { return Ui.api(v, 2).replace('.', ','); }

    // ---------- construction ----------

    private void build(boolean showMeterChips, List<Model.Meter> writable) {
        // With no meter, only a message is shown: one text when meters are loaded but none is
        // writable, another when none are loaded. The other view fields stay null.
        if (meter == null) {
            TextView none = Ui.text(activity,
                    writable.isEmpty() && !Store.I.meters.isEmpty()
                            ? S.t(R.string.s_aucun_compteur_modifiable_les_compte)
                            : S.t(R.string.s_aucun_compteur_charge_connectez_puis), 14, 0xFF5F6368, false);
            none.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16));
            root.addView(none);
            return;
        }

        // Chips appear only when there is a real choice (more than one writable meter); otherwise
        // a fixed header shows the title and unit.
        if (showMeterChips && writable.size() > 1) {
            HorizontalScrollView hs = new HorizontalScrollView(activity);
            hs.setHorizontalScrollBarEnabled(false);
            chipsRow = new LinearLayout(activity);
            for (Model.Meter m : writable) {
                TextView chip = Form.chip(activity, m.icon + " " + m.name);
                // Switching meter remembers it as the last used and clears the digits, which
                // belonged to the old meter. It then refreshes the form and notifies
                // onMeterChange.
                chip.setOnClickListener(v -> {
                    meter = m;
                    prefs.setLastMeter(m.id);
                    digits = "";
                    refresh();
                    if (onMeterChange != null) onMeterChange.run();
                });
                // The tag holds the meter id so refresh can find which chip is current.
                chip.setTag(R.id.meter_tag, m.id);
                chipsRow.addView(chip);
                meterChips.add(chip);
            }
            hs.addView(chipsRow);
            root.addView(hs);
        } else {
            TextView head = Ui.text(activity, meter.title()
                    + (meter.unit.isEmpty() ? "" : "  ·  " + meter.unit), 18, 0xFF202124, true);
            head.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 6));
            root.addView(head);
        }

        LinearLayout modes = new LinearLayout(activity);
        modes.setPadding(0, Ui.dp(activity, 4), 0, 0);
        modeIndex = Form.chip(activity, S.t(R.string.s_index_du_compteur));
        modeQty = Form.chip(activity, S.t(R.string.s_quantite_facture));
        // Changing mode clears the digits because an index and a quantity are not interchangeable;
        // tapping the already active mode does nothing.
        modeIndex.setOnClickListener(v -> { if (!indexMode) { indexMode = true; digits = ""; refresh(); } });
        modeQty.setOnClickListener(v -> { if (indexMode) { indexMode = false; digits = ""; refresh(); } });
        modes.addView(modeIndex);
        modes.addView(modeQty);
        if (editing != null) {
            // Le type (index/quantité) ne s'édite pas : le bon mode est imposé.
            modeIndex.setEnabled(editing.isIndex);
            modeQty.setEnabled(!editing.isIndex);
        }
        root.addView(modes);

        // Indication du relevé précédent / index de départ.
        prevBox = new LinearLayout(activity);
        prevBox.setOrientation(LinearLayout.VERTICAL);
        prevBox.setBackground(Ui.round(0xFFFEF3C7, 0, 16, activity));
        prevBox.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = Ui.dp(activity, 8);
        root.addView(prevBox, pp);

        valueLabel = Ui.text(activity, "", 13, 0xFF5F6368, true);
        valueLabel.setPadding(0, Ui.dp(activity, 10), 0, 0);
        root.addView(valueLabel);

        // A read-only TextView mirrors the digits buffer, so the keypad is the only way to type
        // the value.
        valueView = Ui.text(activity, "", compact ? 34 : 42, 0xFF202124, true);
        valueView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueView.setBackground(Ui.round(0xFFFFFFFF, 0xFFB45309, 14, activity));
        valueView.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 6), Ui.dp(activity, 14), Ui.dp(activity, 6));
        valueView.setSingleLine(true);
        root.addView(valueView, new LinearLayout.LayoutParams(-1, -2));

        result = Ui.text(activity, "", 15, 0xFF202124, true);
        result.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        root.addView(result);

        root.addView(keypad());

        // date + prix sur une ligne
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, Ui.dp(activity, 8), 0, 0);
        dateBtn = Ui.text(activity, "", 15, 0xFF202124, false);
        dateBtn.setBackground(Ui.round(0xFFF1F4F8, 0, 12, activity));
        dateBtn.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12));
        dateBtn.setOnClickListener(v -> pickDate());
        line.addView(dateBtn, new LinearLayout.LayoutParams(0, -2, 1.2f));
        priceField = Ui.field(activity, S.t(R.string.s_prix_unitaire), null);
        priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Recomputes the cost on each price edit.
        priceField.addTextChangedListener(watcher());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = Ui.dp(activity, 8);
        line.addView(priceField, lp);
        root.addView(line);

        // Share and note fields exist only outside compact mode; save handles their absence.
        if (!compact) {
            root.addView(Form.label(activity, S.t(R.string.s_partage_2)));
            share = new Form.Share(activity, prefs.shareOptions(),
                    editing != null ? editing.visibility : prefs.share());
            root.addView(share.group);

            root.addView(Form.label(activity, S.t(R.string.s_note_facultatif)));
            notesField = Ui.field(activity, S.t(R.string.s_ex_releve_apres_changement_de),
                    editing != null ? editing.notes : null);
            root.addView(notesField);
        }

        // photo : appareil photo ou galerie
        photoRow = new LinearLayout(activity);
        photoRow.setGravity(Gravity.CENTER_VERTICAL);
        photoRow.setPadding(0, Ui.dp(activity, 10), 0, 0);
        TextView snap = Ui.text(activity, S.t(R.string.s_photo_du_compteur), 14, 0xFFB45309, true);
        snap.setPaddingRelative(0, Ui.dp(activity, 8), Ui.dp(activity, 14), Ui.dp(activity, 8));
        snap.setOnClickListener(v -> takePhoto());
        photoRow.addView(snap);
        TextView pick = Ui.text(activity, S.t(R.string.s_galerie), 14, 0xFFB45309, true);
        pick.setPaddingRelative(0, Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 8));
        // Gallery pick through ACTION_GET_CONTENT; the chosen content Uri comes back to onResult
        // in data under REQ_GALLERY.
        pick.setOnClickListener(v -> {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(it, REQ_GALLERY);
        });
        photoRow.addView(pick);
        photoView = new ImageView(activity);
        photoView.setVisibility(View.GONE);
        // Tapping the thumbnail drops only the photo picked in this form; the note about an
        // already attached photo stays.
        photoView.setOnClickListener(v -> { photo = null; photoView.setVisibility(View.GONE);
            Ui.toast(activity, S.t(R.string.s_photo_retiree)); });
        photoView.setContentDescription(S.t(R.string.s_photo_jointe_toucher_pour_la));
        photoRow.addView(photoView, new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
        root.addView(photoRow);
        if (editing != null && editing.hasPhoto) {
            TextView has = Ui.text(activity, S.t(R.string.s_un_justificatif_est_deja_joint), 12, 0xFF5F6368, false);
            root.addView(has);
        }

        // Label is left empty here and set by refresh according to edit state and mode.
        saveBtn = Ui.button(activity, "", true);
        saveBtn.setTextSize(17);
        saveBtn.setMinHeight(Ui.dp(activity, 56));
        saveBtn.setOnClickListener(v -> save());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(activity, 12);
        root.addView(saveBtn, sp);
    }

    /**
     * Shared watcher for the price and start-index fields, recomputing the live result on every
     * change.
     */
    private TextWatcher watcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { compute(); }
            public void afterTextChanged(Editable s) { }
        };
    }

    /**
     * Builds a 4×3 grid; each key calls press(), and a long press on backspace clears the whole
     * buffer.
     */
    private View keypad() {
        LinearLayout pad = new LinearLayout(activity);
        pad.setOrientation(LinearLayout.VERTICAL);
        String[][] rows = {
                {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {",", "0", "⌫"}
        };
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(activity);
            for (String k : row) {
                TextView key = Ui.text(activity, k, 26, 0xFF202124, true);
                key.setGravity(Gravity.CENTER);
                key.setBackground(Ui.round("⌫".equals(k) ? 0xFFFEF3C7 : 0xFFF1F4F8, 0, 14, activity));
                key.setContentDescription("⌫".equals(k) ? S.t(R.string.s_effacer)
                        : (",".equals(k) ? S.t(R.string.s_virgule) : k));
                key.setOnClickListener(v -> press(k));
                if ("⌫".equals(k)) key.setOnLongClickListener(v -> { digits = ""; compute(); return true; });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(activity, compact ? 52 : 60), 1f);
                lp.setMargins(Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3), Ui.dp(activity, 3));
                line.addView(key, lp);
            }
            pad.addView(line);
        }
        return pad;
    }

    /**
     * Applies one key to the buffer, then recomputes. Comma on "" gives "0,", and a second comma
     * is ignored. Backspace on "0," gives "0". Typing 5 on "12,34" is refused because two decimals
     * already follow the comma.
     */
    private void press(String k) {
        if ("⌫".equals(k)) {
            if (!digits.isEmpty()) digits = digits.substring(0, digits.length() - 1);
        } else if (",".equals(k)) {
            if (!digits.contains(",")) digits = (digits.isEmpty() ? "0" : digits) + ",";
        } else {
            int comma = digits.indexOf(',');
            // digits.length() - comma counts the comma plus the decimals; for "12,34" that is 5 -
            // 2 = 3 > 2, so the key is ignored.
            if (comma >= 0 && digits.length() - comma > 2) return;   // 2 décimales max
            // A buffer of only zeros with no comma, such as "0", is replaced, so typing 7 gives
            // "7" rather than "07"; "0," keeps its zero.
            if (comma < 0 && digits.replace("0", "").isEmpty() && digits.length() >= 1) {
                digits = "";   // remplace le 0 initial
            }
            // Caps the integer part at 14 characters; digits after a comma are limited only by the
            // two-decimal rule.
            if (comma < 0 && digits.length() >= 14) return;
            digits = digits + k;
        }
        compute();
    }

    // ---------- état / calcul ----------

    /** Index de référence courant (fixe, ou saisi si 1er relevé). */
    private Double previous() {
        if (!indexMode || meter == null) return null;
        if (startField != null && startField.getVisibility() == View.VISIBLE) {
            double s = Ui.parse(startField.getText().toString());
            return Double.isNaN(s) ? null : s;
        }
        if (editing != null && editing.isIndex) return editing.previous;
        return meter.hasIndex() ? meter.lastReading : null;
    }

    /** Le champ « index de départ » est demandé quand aucun précédent n'existe. */
    private boolean needsStart() {
        if (!indexMode || meter == null) return false;
        if (editing != null && editing.isIndex) return !editing.autoPrevious;
        return !meter.hasIndex();
    }

    /**
     * Re-applies chip and mode highlights, rebuilds prevBox, the value label, the date and save
     * texts and the price default, then recomputes.
     */
    private void refresh() {
        if (meter == null) return;
        for (TextView c : meterChips) {
            Form.select(activity, c, ((Long) c.getTag(R.id.meter_tag)) == meter.id);
        }
        Form.select(activity, modeIndex, indexMode);
        Form.select(activity, modeQty, !indexMode);

        prevBox.removeAllViews();
        // Cleared before rebuilding so previous() stops reading a field that was just removed.
        startField = null;
        if (indexMode) {
            if (needsStart()) {
                prevBox.addView(Ui.text(activity,
                        S.t(editing != null ? R.string.s_index_de_depart_de_ce : R.string.s_premier_releve_d_index_de), 13, 0xFFB45309, true));
                startField = Ui.field(activity, S.t(R.string.s_index_de_depart),
                        editing != null ? trim(editing.previous) : null);
                startField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                startField.setTextSize(22);
                startField.addTextChangedListener(watcher());
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
                sp.topMargin = Ui.dp(activity, 6);
                prevBox.addView(startField, sp);
                // Reprise d'un index historique non repris automatiquement.
                if (editing == null && !meter.legacy.isEmpty()) {
                    LinearLayout hist = new LinearLayout(activity);
                    hist.setPadding(0, Ui.dp(activity, 6), 0, 0);
                    for (String[] h : meter.legacy) {
                        TextView c = Form.chip(activity,
                                S.t(R.string.s_reprendre) + Ui.num2(Double.parseDouble(h[1])) + " (" + h[0] + ")");
                        String gv = h[1].replace('.', ',');
                        c.setOnClickListener(v -> startField.setText(gv));
                        hist.addView(c);
                    }
                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.addView(hist);
                    prevBox.addView(hs);
                }
            } else {
                // A previous index exists, so it is shown read-only, with "—" when previous() is
                // null.
                Double prev = previous();
                String date = editing != null ? S.t(R.string.s_index_precedent_repris_automatiqueme)
                        : (meter.lastReadingDate == null ? "" : S.t(R.string.s_releve_du) + Ui.day(meter.lastReadingDate));
                prevBox.addView(Ui.text(activity, S.t(R.string.s_index_precedent)
                        + (date.isEmpty() ? "" : " · " + date), 13, 0xFFB45309, true));
                TextView val = Ui.text(activity,
                        (prev == null ? "—" : Ui.num2(prev)) + " " + meter.unit, 30, 0xFF202124, true);
                val.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                prevBox.addView(val);
            }
        } else {
            prevBox.addView(Ui.text(activity, S.t(R.string.s_saisie_d_une_quantite_facture),
                    13, 0xFFB45309, false));
        }

        valueLabel.setText((indexMode ? S.t(R.string.s_nouvel_index)
                : (meter.production() ? S.t(R.string.s_quantite_produite) : S.t(R.string.s_quantite_consommee)))
                + meter.unit + ")");

        // Prefills the price only while the field is empty, so a typed price survives later
        // refreshes; zero or negative stored prices are not shown.
        if (priceField.getText().length() == 0) {
            double p = editing != null ? editing.unitPrice : meter.unitPrice;
            if (p > 0) priceField.setText(Ui.api(p, 4).replace('.', ','));
        }
        dateBtn.setText("📅  " + Ui.day(Ui.isoDay(day)));
        saveBtn.setText(editing != null ? S.t(R.string.s_enregistrer_les_modifications)
                : (indexMode ? S.t(R.string.s_enregistrer_le_releve) : S.t(R.string.s_enregistrer_la_saisie)));
        compute();
    }

    /**
     * Live result. Example: previous 1200, digits "1234,5" and price "0,2" give a difference of
     * 34.5 and a cost of 6.9. A negative difference shows a red warning and no cost. Production
     * meters get a leading "+" and green text.
     */
    private void compute() {
        if (meter == null) return;
        valueView.setText((digits.isEmpty() ? "0" : digits) + " " + meter.unit);
        double v = Ui.parse(digits);
        double price = Ui.parse(priceField.getText().toString());
        if (digits.isEmpty() || Double.isNaN(v)) {
            result.setText(S.t(indexMode ? R.string.s_tapez_l_index_affiche_sur
                    : R.string.s_tapez_la_quantite));
            result.setTextColor(0xFF5F6368);
            return;
        }
        if (indexMode) {
            Double prev = previous();
            // No reference index yet: in index mode the user is prompted for the start index, and
            // nothing is shown otherwise.
            if (prev == null) {
                result.setText(needsStart() ? S.t(R.string.s_indiquez_l_index_de_depart) : "");
                result.setTextColor(0xFF5F6368);
                return;
            }
            double d = v - prev;
            if (d < 0) {
                result.setText(S.t(R.string.s_index_inferieur_au_precedent)
                        + Ui.num2(prev) + S.t(R.string.s_verifiez_la_saisie_en_cas));
                result.setTextColor(0xFFC5221F);
                return;
            }
            v = d;
        }
        // Rounds to cents: 0.2 × 34.5 = 6.9, × 100 = 690, / 100.0 = 6.9; an unreadable, zero or
        // negative price leaves the cost out.
        String cost = (Double.isNaN(price) || price <= 0) ? "" :
                "  ·  ≈ " + Ui.money(Math.round(price * v * 100) / 100.0);
        result.setText("= " + (meter.production() ? "+" : "") + Ui.num2(v) + " " + meter.unit
                + S.t(meter.production() ? R.string.s_produits : R.string.s_consommes) + cost);
        result.setTextColor(meter.production() ? 0xFF188038 : 0xFF202124);
    }

    /**
     * Opens on the current day. clear() followed by set(y, m, d) gives midnight in the default
     * time zone, with the month zero-based as Calendar expects, and refresh updates the date
     * label.
     */
    private void pickDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(day);
        new android.app.DatePickerDialog(activity, (dp, y, m, d) -> {
            java.util.Calendar n = java.util.Calendar.getInstance();
            n.clear();
            n.set(y, m, d);
            day = n.getTimeInMillis();
            refresh();
        }, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH),
                c.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Deletes the previous capture first, so the file read in onResult comes from this capture.
     * The camera writes to PhotoProvider.URI with read and write grants, and a missing camera app
     * only shows a toast.
     */
    private void takePhoto() {
        PhotoProvider.file(activity).delete();
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.URI)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivityForResult(it, REQ_CAMERA); }
        catch (ActivityNotFoundException e) { Ui.toast(activity, S.t(R.string.s_aucune_application_d_appareil_photo)); }
    }

    /** À appeler depuis l'activité pour le résultat caméra/galerie. */
    boolean onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY) return false;
        if (resultCode != Activity.RESULT_OK) return true;
        final Uri uri = requestCode == REQ_CAMERA
                ? Uri.fromFile(PhotoProvider.file(activity))
                : (data == null ? null : data.getData());
        if (uri == null) return true;
        // Encoding and preview decoding run off the main thread; on failure the pending photo is
        // left unchanged and a toast is shown.
        new Thread(() -> {
            try {
                String encoded = Photo.encode(activity, uri);
                Bitmap preview = Photo.preview(encoded, Ui.dp(activity, 48));
                handler.post(() -> {
                    photo = encoded;
                    photoView.setImageBitmap(preview);
                    photoView.setVisibility(View.VISIBLE);
                    Ui.toast(activity, S.t(R.string.s_photo_jointe_au_releve));
                });
            } catch (Exception e) {
                handler.post(() -> Ui.toast(activity, S.t(R.string.s_photo_illisible)));
            }
        }).start();
        return true;
    }

    /**
     * Validates like compute does: an empty or unreadable value and a missing start index are
     * refused. An index below the previous one is refused too, but an equal index, a zero
     * difference, is accepted.
     */
    private void save() {
        if (saving || meter == null) return;
        double v = Ui.parse(digits);
        if (digits.isEmpty() || Double.isNaN(v)) {
            Ui.toast(activity, S.t(indexMode ? R.string.s_tapez_le_nouvel_index : R.string.s_tapez_la_quantite));
            return;
        }
        if (indexMode) {
            Double prev = previous();
            if (needsStart() && prev == null) {
                Ui.toast(activity, S.t(R.string.s_indiquez_l_index_de_depart_2));
                return;
            }
            if (prev != null && v < prev) {
                Ui.toast(activity, S.t(R.string.s_l_index_doit_etre_superieur));
                return;
            }
        }

        // Numbers are sent as strings formatted by Ui.api; editing adds the entry's id and title.
        JSONObject payload = new JSONObject();
        try {
            if (editing != null) {
                payload.put("id", editing.id);
                payload.put("title", editing.title);
            }
            payload.put("category_id", meter.id);
            payload.put("date", Ui.isoDay(day));
            payload.put("mode", indexMode ? "index" : "quantity");
            if (indexMode) {
                payload.put("reading", Ui.api(v, 2));
                // previous() is non-null here, because needsStart() with a null previous already
                // returned above; previous is sent only when the user supplied the start.
                if (needsStart()) payload.put("previous", Ui.api(previous(), 2));
            } else {
                payload.put("quantity", Ui.api(v, 2));
            }
            double price = Ui.parse(priceField.getText().toString());
            // The unit price goes out with four decimals, and is omitted when Ui.parse gives NaN.
            if (!Double.isNaN(price)) payload.put("unit_price", Ui.api(price, 4));
            // total existant conservé s'il n'est pas calculé automatiquement
            if (editing != null && !editing.autoCost) {
                payload.put("total_cost", Ui.api(editing.totalCost, 2));
            }
            // Visibility comes from the share group when shown, else from the edited entry, else
            // from the stored preference.
            payload.put("visibility", share != null ? share.value()
                    : (editing != null ? editing.visibility : prefs.share()));
            // Compact editing has no note field, so the entry's existing notes are sent back
            // unchanged.
            if (notesField != null) payload.put("notes", notesField.getText().toString().trim());
            else if (editing != null) payload.put("notes", editing.notes);
            if (photo != null) payload.put("photo", photo);
        } catch (Exception ignore) { }

        // The flag and the dimmed button are set before the thread starts, so a second tap is
        // rejected at once.
        saving = true;
        saveBtn.setAlpha(0.5f);
        new Thread(() -> {
            try {
                // Runs on the worker thread. On success it stores the last meter, refreshes the
                // Store synchronously, and builds the message from the returned entry's quantity
                // and cost and the count of recalculated readings.
                JSONObject d = new Api(prefs).post("save_releve", payload);
                prefs.setLastMeter(meter.id);
                Store.I.refresh(activity.getApplicationContext());
                Model.Entry saved = Model.Entry.parse(d.getJSONObject("entry"));
                int recalculated = d.optInt("recalculated", 0);
                String msg = "✓ " + (editing != null ? S.t(R.string.s_releve_modifie)
                        : (indexMode ? S.t(R.string.s_releve_enregistre) : S.t(R.string.s_saisie_enregistree)))
                        + " : " + Ui.num2(saved.quantity) + " " + meter.unit
                        + (saved.totalCost > 0 ? " · " + Ui.money(saved.totalCost) : "")
                        + (recalculated > 0 ? " · " + recalculated
                        + S.t(R.string.s_releve_s_suivant_s_recalcule) : "");
                // Back on the main thread: unlocks the button, clears the digits and the pending
                // photo, and hands the message to done.
                handler.post(() -> {
                    saving = false;
                    saveBtn.setAlpha(1f);
                    digits = "";
                    photo = null;
                    photoView.setVisibility(View.GONE);
                    done.onSaved(msg);
                });
            } catch (Api.ApiException ex) {
                handler.post(() -> {
                    saving = false;
                    saveBtn.setAlpha(1f);
                    Ui.toast(activity, "✗ " + ex.getMessage());
                });
            } catch (Exception ex) {
                handler.post(() -> {
                    saving = false;
                    saveBtn.setAlpha(1f);
                    Ui.toast(activity, S.t(R.string.s_hors_connexion_rien_n_a));
                });
            }
        }).start();
    }

    /** Recharge le compteur depuis le Store puis rafraîchit l'affichage. */
    void reloadMeter() {
        if (meter != null) {
            Model.Meter fresh = Store.I.meter(meter.id);
            if (fresh != null) meter = fresh;
        }
        refresh();
    }
}
