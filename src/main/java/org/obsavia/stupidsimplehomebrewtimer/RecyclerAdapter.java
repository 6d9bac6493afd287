/*
 * Binds a list of recipe items to RecyclerView rows and, when built in editor mode, lets a tapped
 * row be edited, given a new icon or deleted through dialogs. Each bind fills a row's name, time
 * and icon, formats the seconds count, and strikes through items marked done. In editor mode a row
 * click opens an edit dialog, which can open a second icon-chooser dialog. The chosen icon is held
 * in the adapter-wide newImageRes until Save copies it onto the item. Save and Delete change the
 * list the adapter was given, not a copy, and then trigger a full rebind; Save also re-sorts the
 * list first.
 */
package org.obsavia.stupidsimplehomebrewtimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import org.obsavia.stupidsimplehomebrewtimer.tools.NumberComparator;
import org.obsavia.stupidsimplehomebrewtimer.tools.RecipeItem;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    /**
     * One span instance is reused for every done row's strike-through; StrikethroughSpan holds no
     * per-row state.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    // Member Variables
    private List<RecipeItem> items;
    /**
     * Holds the edit dialog opened by the latest row click; the Delete, Save and Cancel handlers
     * dismiss it through this field, so it must be set before any of them can fire.
     */
    Dialog dialogEditIngredient;
    /**
     * Set when the icon chooser is shown, and dismissed by whichever icon is tapped.
     */
    Dialog dialogImageChooser;
    /**
     * Icon picked in the edit dialog but not yet saved. It is reset to the item's icon when the
     * dialog opens, overwritten by the chooser, and written to the item only on Save, so Cancel
     * leaves the item's icon unchanged.
     */
    private int newImageRes;


    /**
     * A row click opens the edit dialog only when this is true; the one-argument constructor
     * leaves it false, so those rows are display-only.
     */
    boolean editorMode = false;

    // Provide a reference to the views for each data item
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root of the row; the click listener is attached here, so the whole row responds to a
         * tap.
         */
        public View layout;
        public TextView textViewText;
        public TextView textViewTime;
        public ImageView imageView;

        /**
         * Looks up the name, time and icon views once per inflated row, so each later bind reuses
         * them instead of searching the view tree again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
            textViewText = itemView.findViewById(R.id.textViewTextRecyclerRow);
            textViewTime = itemView.findViewById(R.id.textViewTimeRecyclerRow);
            imageView = itemView.findViewById(R.id.imageViewRecyclerRow);
        }
    }

    // Constructor
    public RecyclerAdapter(List<RecipeItem> dataset) {
        // Keeps the caller's list itself, so edits, deletions and sorting made here are seen by
        // the caller, and the caller's changes are seen here.
        items = dataset;
    }

    //constructor if editor mode
    public RecyclerAdapter(List<RecipeItem> dataset, boolean editorMode) {
        // Same shared-list rule as the other constructor; passing true enables the row-click
        // editor.
        items = dataset;
        this.editorMode = editorMode;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_row, parent, false);
        // The row is inflated with attachToRoot false because RecyclerView adds the view to its
        // parent itself; the parent is passed only so the row's layout params resolve correctly.
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //Get element from your dataset at this position
        //Replace the contents of the view with that element
        final RecipeItem item = items.get(position);
        // The name is set as a plain String, which carries no spans, so any strike-through left on
        // a recycled row is dropped here and the not-done branch below needs no span removal.
        holder.textViewText.setText(item.name);
        holder.textViewText.setTextColor(item.getColor());

        String timePrepend = "";
        // timerTime is a count of seconds, since Save stores minutes times 60. Values from -59 to
        // 59 are shown as a bare number; anything larger in size is shown as minutes:seconds.
        if (item.timerTime <= 59 && item.timerTime >= -59) {
            holder.textViewTime.setText("" + item.timerTime);
        } else {
            // Java's % keeps the sign of the dividend, so abs keeps the seconds positive and the
            // minus sign comes only from the minutes. Example: 125 gives 5 seconds, padded to
            // "2:05"; -125 gives -5, then 5, and -125/60 truncates to -2, shown as "-2:05".
            int seconds = Math.abs(item.timerTime % 60);
            if (seconds < 10) {
                timePrepend = "0";
            }
            holder.textViewTime.setText((item.timerTime/60) + ":" + timePrepend + seconds);
        }
        /* Update the UI to show if it been completed already */
        if (item.getIsDone()) {
            holder.textViewTime.setTextColor(Color.RED);
            String str = holder.textViewText.getText().toString();
            holder.textViewText.setText(str, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) holder.textViewText.getText();
            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Rows are recycled, so the color must be reset to black here, or a done row's red
            // would carry over to the next item bound to this holder.
            holder.textViewTime.setTextColor(Color.BLACK);
        }
        // imageId is used directly as a drawable resource id, the same value newImageRes holds.
        holder.imageView.setImageResource(item.imageId);

        //handle button click callbacks
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside editor mode the click does nothing. Each click builds a fresh edit
                // dialog that captures this item and holder.
                if (editorMode) {
                    // Seed the pending icon from the item so that saving without using the chooser
                    // keeps the current icon.
                    newImageRes = item.imageId;

                    dialogEditIngredient = new Dialog(v.getContext());

                    // launch new edit ingredient dialog
                    final AlertDialog.Builder builder = new AlertDialog.Builder(holder.layout.getContext());
                    final View dialogLayoutView = LayoutInflater.from(v.getContext()).inflate(R.layout.edit_ingredient_dialog, null);
                    final EditText editTextTime = dialogLayoutView.findViewById(R.id.editTextIngredientTime);
                    final EditText editTextName = dialogLayoutView.findViewById(R.id.editTextIngredientName);
                    editTextName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    editTextName.requestFocus();
                    // Prefilled from the row's displayed text rather than from item.name, so it
                    // matches what the row shows.
                    editTextName.setText(holder.textViewText.getText());
                    editTextName.setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                // Done on the name field moves focus to the time field; returning
                                // true marks the action as handled.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    editTextTime.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        });

                    // This field edits item.time in minutes, not the timerTime seconds shown on
                    // the row.
                    editTextTime.setText(item.time + "");
                    editTextTime.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // Done on the time field is consumed and does nothing else; only the
                            // Save button writes the values.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                return true;
                            }
                            return false;
                        }
                    });

                    final ImageView imageViewIngredientIcon = dialogLayoutView.findViewById(R.id.imageViewIngredientIcon);
                    imageViewIngredientIcon.setImageResource(newImageRes);
                    // Tapping the preview icon opens a chooser dialog. Each icon handler below
                    // follows one pattern: store the drawable in newImageRes, update this preview,
                    // then dismiss the chooser.
                    imageViewIngredientIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //launch image choose dialog
                            final View imageChooserLayoutView = LayoutInflater.from(v.getContext()).inflate(R.layout.image_chooser, null);
                            final ImageView imageViewHop = imageChooserLayoutView.findViewById(R.id.imageViewHop);
                            imageViewHop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** HOP");
                                    newImageRes = R.drawable.hop_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.hop_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewGrain = imageChooserLayoutView.findViewById(R.id.imageViewGrain);
                            imageViewGrain.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** GRAIN");
                                    newImageRes = R.drawable.grain_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.grain_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewHoney = imageChooserLayoutView.findViewById(R.id.imageViewHoney);
                            imageViewHoney.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** HONEY");
                                    newImageRes = R.drawable.honey_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.honey_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewLactose = imageChooserLayoutView.findViewById(R.id.imageViewLactose);
                            imageViewLactose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** LACTOSE");
                                    newImageRes = R.drawable.lactose_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.lactose_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewSpices = imageChooserLayoutView.findViewById(R.id.imageViewSpices);
                            imageViewSpices.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** SPICES");
                                    newImageRes = R.drawable.spices_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.spices_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewCitrus = imageChooserLayoutView.findViewById(R.id.imageViewCitrus);
                            imageViewCitrus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** CITRUS");
                                    newImageRes = R.drawable.citrus_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.citrus_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewBottleBrown = imageChooserLayoutView.findViewById(R.id.imageViewBottleBrown);
                            imageViewBottleBrown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** BOTTLE BROWN");
                                    newImageRes = R.drawable.bottlebrown_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.bottlebrown_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewBottleOrange = imageChooserLayoutView.findViewById(R.id.imageViewBottleOrange);
                            imageViewBottleOrange.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** BOTTLE ORANGE");
                                    newImageRes = R.drawable.bottleorange_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.bottleorange_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewBottleRed = imageChooserLayoutView.findViewById(R.id.imageViewBottleRed);
                            imageViewBottleRed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** BOTTLE RED");
                                    newImageRes = R.drawable.bottlered_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.bottlered_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewBottleYellow = imageChooserLayoutView.findViewById(R.id.imageViewBottleYellow);
                            imageViewBottleYellow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** BOTTLE YELLOW");
                                    newImageRes = R.drawable.bottleyellow_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.bottleyellow_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewBottleWhite = imageChooserLayoutView.findViewById(R.id.imageViewBottleWhite);
                            imageViewBottleWhite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** BOTTLE WHITE");
                                    newImageRes = R.drawable.bottle_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.bottle_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });
                            final ImageView imageViewFlameOut = imageChooserLayoutView.findViewById(R.id.imageViewFlameOut);
                            imageViewFlameOut.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    System.out.println("**************** FLAME OUT");
                                    newImageRes = R.drawable.flameout_100x100;
                                    //set ingredient preview to new value
                                    imageViewIngredientIcon.setImageResource(R.drawable.flameout_100x100);
                                    //close image chooser
                                    dialogImageChooser.dismiss();
                                }
                            });

                            final android.app.AlertDialog.Builder builderImageChooser = new android.app.AlertDialog.Builder(v.getContext());
                            builderImageChooser.setTitle("Choose An Icon:")
                                    .setCancelable(true)
                                    .setView(imageChooserLayoutView);
                            // The field is assigned before show(), and icon taps can only happen
                            // after show(), so every icon handler finds it set when it calls
                            // dismiss.
                            dialogImageChooser = builderImageChooser.create();
                            dialogImageChooser.show();
                        }
                    });

                    ImageButton imageButtonIngredientDelete = dialogLayoutView.findViewById(R.id.imageButtonIngredientDelete);
                    imageButtonIngredientDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("** Delete ingredient here -- " + holder.getAdapterPosition());
                            // Uses the holder's current adapter position rather than the position
                            // captured at bind time, because earlier deletes or sorts may have
                            // moved this row since then.
                            items.remove(holder.getAdapterPosition());
                            // A full rebind refreshes every row's content, and the positions that
                            // follow the removed one, after the removal.
                            notifyDataSetChanged();
                            dialogEditIngredient.dismiss();
                        }
                    });

                    final ImageButton imageButtonIngredientSave = dialogLayoutView.findViewById(R.id.imageButtonIngredientSave);
                    imageButtonIngredientSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //save what has been entered
                            System.out.println("** Save ingredient here");

                            // Both fields must be non-empty; otherwise the toast below is shown
                            // and the dialog stays open with the entered text.
                            if (!editTextName.getText().toString().equals("") &&
                                    !editTextTime.getText().toString().equals("")) {

                                if (editTextName.getText() != null) {
                                    item.name = editTextName.getText().toString();
                                    holder.textViewText.setText(item.name);
                                }

                                if (editTextTime.getText() != null) {
                                    // Integer.parseInt throws NumberFormatException if the text is
                                    // not a whole number within int range. Minutes go to item.time
                                    // and seconds to timerTime; for example, 15 becomes 900, which
                                    // the next bind shows as "15:00".
                                    item.time = Integer.parseInt(editTextTime.getText().toString());
                                    item.timerTime = Integer.parseInt(editTextTime.getText().toString())*60;
                                    // This "Min" text is only temporary; the notifyDataSetChanged
                                    // below rebinds the row and reformats it from timerTime.
                                    holder.textViewTime.setText(item.time + " Min");
                                }

                                // Only here does the pending icon reach the item, which is why
                                // Cancel discards a chooser pick.
                                holder.imageView.setImageResource(newImageRes);
                                item.imageId = newImageRes;
                                // Sorting must come before the rebind so that the rows redraw in
                                // their new order; NumberComparator decides that order.
                                sortList();
                                //resync the UI
                                notifyDataSetChanged();
                                //close dialog
                                dialogEditIngredient.dismiss();

                            } else {
                                Toast.makeText(v.getContext(), "Fill in NAME and TIME to continue", Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                    ImageButton imageButtonIngredientCancel = dialogLayoutView.findViewById(R.id.imageButtonIngredientCancel);
                    imageButtonIngredientCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes without writing anything, so edits to the name, the time and
                            // the icon are all dropped.
                            dialogEditIngredient.dismiss();
                        }
                    });

                    builder.setTitle("Edit Ingredient")
                            .setView(dialogLayoutView);

                    // Replaces the Dialog created earlier in this click. The button handlers read
                    // this field only when tapped, which is after this assignment.
                    dialogEditIngredient = builder.create();
                    // show() comes after every listener above has been attached, so no tap can
                    // reach an unwired button.
                    dialogEditIngredient.show();
                    imageViewIngredientIcon.requestFocus();
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the shared list live, so the count reflects deletions made through the edit
        // dialog.
        return items.size();
    }

    /**
     * Sorts the shared list in place, so the caller's list is reordered too. The adapter must be
     * notified afterwards for the rows to redraw, as Save does.
     */
    public void sortList() {
        Collections.sort(items, new NumberComparator());
    }
}
