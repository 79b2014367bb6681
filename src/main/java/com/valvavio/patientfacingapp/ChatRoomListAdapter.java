/*
 * Binds each entry of a list of string maps to one reusable chat row, choosing which of five
 * sections to show from the entry's "Type" value. getView looks up every child view, resets the
 * optional rows, then runs the branch for that type, which fills texts, aligns and tints the
 * bubble and sets the visibility of all five sections. Identifiers needed later are written into
 * row TextViews during binding and read back by the row click listener. That listener either
 * starts a booking, checkout or medicine-order screen or calls into the hosting
 * AssistanceTabActivity, which the delay-notice buttons also call.
 */
package com.valvavio.patientfacingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * A row's look depends only on its map and on the simple class name of the hosting activity;
 * position serves as both item and id.
 */
public class ChatRoomListAdapter extends BaseAdapter {
  /**
   * Hosting activity: it supplies resources, its simple class name decides which time and status
   * views appear, and it starts every screen launched from a row click.
   */
  private Activity activity;
  /**
   * Rows to display, kept by reference and read by position; each map must hold "Type" plus the
   * keys that its type's branch reads.
   */
  private ArrayList<HashMap<String, String>> data;
  /**
   * The inflater of this adapter's activity.
   */
  private LayoutInflater inflater = null;
  public ImageLoader imageLoader;
  /**
   * Receives the cancel, request and doctor-detail calls made from button and row clicks.
   */
  private AssistanceTabActivity fragment;

  /**
   * Only stores its arguments and fetches the inflater, so the activity must be able to provide
   * the layout inflater service.
   */
  public ChatRoomListAdapter(Activity activity, ArrayList<HashMap<String, String>> data,AssistanceTabActivity fragment) {
    this.activity = activity;
    this.data = data;
    this.fragment=fragment;
    inflater = (LayoutInflater) this.activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Row count is the list's current size at each call.
   */
  @Override
  public int getCount() {
    return data.size();
  }

  /**
   * Returns the position itself rather than the map, so callers needing the data must index the
   * list.
   */
  @Override
  public Object getItem(int position) {
    return position;
  }

  /**
   * Ids equal positions, so a given entry's id changes when entries before it are inserted or
   * removed.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Builds or rebinds one row; at most one type branch matches, since each compares the same Type
   * value with a different string.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    // Only the inflate depends on convertView being null; every lookup below runs on each call,
    // against either the new row or the recycled one.
    if (convertView == null)
      vi = inflater.inflate(R.layout.chat_message_row, null);
      //Layout TextView
      TextView chatMessageSelfMsg=vi.findViewById(R.id.chatMessageSelfMsg);
      TextView chatMessageSelfTime=vi.findViewById(R.id.chatMessageSelfTime);
      ImageView chatReadStatusIcon=vi.findViewById(R.id.chatMessageSelfReadStatus);

      TextView chatMessageApptType=vi.findViewById(R.id.chatMessageApptType);
      TextView chatMessageApptPrice=vi.findViewById(R.id.chatMessageApptPrice);
      TextView chatMessageApptSlot=vi.findViewById(R.id.chatMessageApptSlot);
      TextView chatMessageApptEndTime=vi.findViewById(R.id.chatMessageApptEndTime);
      TextView chatMessageApptTime=vi.findViewById(R.id.chatMessageApptTime);
      TextView chatMessageApptId=vi.findViewById(R.id.chatMessageApptId);
      TextView chatMessageApptMinPerUse=vi.findViewById(R.id.chatMessageApptMinPerUse);
      ImageView chatMessageReadStatus=vi.findViewById(R.id.chatMessageReadStatus);
      TextView chatMessageApptServiceId=vi.findViewById(R.id.chatMessageApptServiceId);
      TextView chatMessageApptCommonServiceId=vi.findViewById(R.id.chatMessageApptCommonServiceId);

      //Test result
      TextView chatMessageRecordPrimaryField=vi.findViewById(R.id.chatMessageRecordPrimaryField);
      TextView chatMessageRecordPrimaryKey=vi.findViewById(R.id.chatMessageRecordPrimaryKey);

      TextView chatMessageRecordSecondaryField=vi.findViewById(R.id.chatMessageRecordSecondaryField);
      TextView chatMessageRecordSecondaryKey=vi.findViewById(R.id.chatMessageRecordSecondaryKey);

      TextView chatMessageRecordTernaryField=vi.findViewById(R.id.chatMessageRecordTernaryField);
      TextView chatMessageRecordTernaryKey=vi.findViewById(R.id.chatMessageRecordTernaryKey);

      //Order Med
      TextView orderMedPrimaryValue=vi.findViewById(R.id.chatMessageOrderMedPrimaryValue);
      TextView orderMedSecondaryValue=vi.findViewById(R.id.chatMessageOrderMedSecondaryValue);
      TextView orderMedTernaryValue=vi.findViewById(R.id.chatMessageOrderMedTernaryValue);
      TextView orderMedPrimaryFields=vi.findViewById(R.id.chatMessageOrderMedPrimaryFields);
      TextView orderMedSecondaryFields=vi.findViewById(R.id.chatMessageOrderMedSecondaryFields);
      TextView orderMedTernaryFields=vi.findViewById(R.id.chatMessageOrderMedTernaryFields);
      TextView orderMedTopText=vi.findViewById(R.id.chatMessageOrderMedTopText);
      TextView orderMedRecordId=vi.findViewById(R.id.chatMessageOrderMedRecordId);
      TextView orderMedAddressId=vi.findViewById(R.id.chatMessageOrderMedAddressId);
      TextView orderMedAddress=vi.findViewById(R.id.chatMessageOrderMedAddress);
      TextView orderMedContactPerson=vi.findViewById(R.id.chatMessageOrderMedContactPerson);
      TextView orderMedContactNo=vi.findViewById(R.id.chatMessageOrderMedContactNo);
      TextView orderMedRecordImg=vi.findViewById(R.id.chatMessageOrderMedRecordImg);


      //Delay Intimate
      TextView chatMessageDelayIntimateTopText=vi.findViewById(R.id.chatMessageDelayIntimateTopText);
      Button chatMessageDelayIntimateInform=vi.findViewById(R.id.chatMessageDelayIntimateInform);
      Button chatMessageDelayIntimateCancelAppt=vi.findViewById(R.id.chatMessageDelayIntimateCancelAppt);
      //layout
      RelativeLayout chatMessageLayout=vi.findViewById(R.id.chatMessageLayout);
      RelativeLayout chatMessageSelfLayout=vi.findViewById(R.id.chatMessageSelfLayout);
      RelativeLayout chatMessageBookApptLayout=vi.findViewById(R.id.chatMessageBookApptLayout);
      RelativeLayout chatMessageRecordLayout=vi.findViewById(R.id.chatMessageRecordLayout);
      RelativeLayout chatMessageOrderMedLayout=vi.findViewById(R.id.chatMessageOrderMedLayout);
      RelativeLayout chatMessageDelayIntimateLayout=vi.findViewById(R.id.chatMessageDelayIntimateLayout);
      //linear layout
      LinearLayout ll4=vi.findViewById(R.id.ll4);
      LinearLayout ll7=vi.findViewById(R.id.ll7);
      LinearLayout ll5=vi.findViewById(R.id.ll5);
      LinearLayout ll6=vi.findViewById(R.id.ll6);
      TextView chatMessageRecordPrimaryFields=vi.findViewById(R.id.chatMessageRecordPrimaryFields);
      TextView chatMessageRecordSecondaryFields=vi.findViewById(R.id.chatMessageRecordSecondaryFields);

    // A recycled row may still show these from a booking entry, so they start hidden; only the
    // BookApt sub-type "2" and BookAptDocList branches turn some of them back on.
    ll5.setVisibility(View.GONE);
    ll6.setVisibility(View.GONE);
    chatMessageRecordPrimaryFields.setVisibility(View.GONE);
    chatMessageRecordSecondaryFields.setVisibility(View.GONE);

      // ll4 gets wrap-content width with a weight of .33f on every bind, so its width comes from
      // that weight against its siblings.
      LinearLayout.LayoutParams ll4Layout=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                ,LinearLayout.LayoutParams.MATCH_PARENT);
      ll4Layout.weight=.33f;
      ll4.setLayoutParams(ll4Layout);

      // ll7 is set to fill its parent in both directions before any branch runs.
      RelativeLayout.LayoutParams ll7ParamSelfMsg=new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT
              ,RelativeLayout.LayoutParams.MATCH_PARENT);
    ll7.setLayoutParams(ll7ParamSelfMsg);

      // Looked up once; every branch and the click listener read this same map.
      HashMap<String, String> chatData = data.get(position);
    // Under an activity whose simple name is MainActivity both time views are hidden, and no
    // branch below makes them visible again.
    if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
        chatMessageApptTime.setVisibility(View.GONE);
        chatMessageSelfTime.setVisibility(View.GONE);
    }
      // Own messages get white text on a bubble tinted with colorPrimary, placed on the end side.
      if(chatData.get("Type").equalsIgnoreCase("Self")){

          // Capitalises only the first character, so "hello there" shows as "Hello there"; the
          // message must have at least one character.
          chatMessageSelfMsg.setText(chatData.get("ChatMessage").substring(0, 1).toUpperCase() + chatData.get("ChatMessage").substring(1));
          chatMessageSelfMsg.setTextColor(Color.WHITE);

          chatMessageSelfTime.setText(chatData.get("ChatTime"));
          chatMessageSelfTime.setTextColor(Color.WHITE);

          // The time sits below the message text; under ChatViewActivity a second rule also puts
          // it to the right of the read icon.
          RelativeLayout.LayoutParams layoutParamSelfMsg = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT
                  , RelativeLayout.LayoutParams.WRAP_CONTENT);
          layoutParamSelfMsg.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());

          if(activity.getClass().getSimpleName().equalsIgnoreCase("ChatViewActivity")) {
              chatReadStatusIcon.setVisibility(View.VISIBLE);
              layoutParamSelfMsg.addRule(RelativeLayout.RIGHT_OF, chatReadStatusIcon.getId());
              String status = chatData.get("ChatRead");
              // The icon starts as a single tick in the default icon colour; a ChatRead equal to
              // "1" switches it to the double tick in the success colour.
              chatReadStatusIcon.setColorFilter(vi.getResources().getColor(R.color.colorIconDefault), PorterDuff.Mode.SRC_IN);
              chatReadStatusIcon.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_tick));
              if (status.equalsIgnoreCase("1")) {
                  chatReadStatusIcon.setImageDrawable(vi.getResources().getDrawable(R.drawable.ic_double_tick));
                  chatReadStatusIcon.setColorFilter(vi.getResources().getColor(R.color.colorSuccess), PorterDuff.Mode.SRC_IN);
              }
          }
          chatMessageSelfTime.setLayoutParams(layoutParamSelfMsg);
          // End-aligned with a 20 end margin and an 80 start margin, leaving the wider gap on the
          // start side; the other branches mirror these margins so their bubbles sit at the start.
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT
                  , RelativeLayout.LayoutParams.MATCH_PARENT);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
          layoutParams.setMarginEnd(20);
          layoutParams.setMarginStart(80);
          layoutParams.topMargin=10;
          chatMessageLayout.setLayoutParams(layoutParams);
          // MULTIPLY scales the background's colours by the tint, so the bubble keeps its shape
          // and shading; every branch sets its own filter, so a recycled row never keeps the
          // previous tint.
          Drawable bubble = chatMessageLayout.getBackground();
          bubble.setColorFilter(new
                          PorterDuffColorFilter(activity.getResources().getColor(R.color.colorPrimary),
                          PorterDuff.Mode.MULTIPLY));
          chatMessageLayout.setBackground(bubble);
          // Setting all five sections here, as every branch does, hides whatever the recycled row
          // showed before.
          chatMessageSelfLayout.setVisibility(View.VISIBLE);
          chatMessageBookApptLayout.setVisibility(View.GONE);
          chatMessageRecordLayout.setVisibility(View.GONE);
          chatMessageOrderMedLayout.setVisibility(View.GONE);
          chatMessageDelayIntimateLayout.setVisibility(View.GONE);
      }
    // Visibilities are set ahead of the sub-type check, so every BookApt entry shows the booking
    // section whatever its sub-type.
    if(chatData.get("Type").equalsIgnoreCase("BookApt")) {
        chatMessageBookApptLayout.setVisibility(View.VISIBLE);
        chatMessageRecordLayout.setVisibility(View.GONE);
        chatMessageOrderMedLayout.setVisibility(View.GONE);
        chatMessageSelfLayout.setVisibility(View.GONE);
        chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        // Only sub-type "2" fills the appointment fields and layout params. Other sub-types only
        // set the five layouts above.
        if (chatData.get("BookAptChatSubType").equalsIgnoreCase("2")) {
            // Same first-letter capitalisation as own messages; the click listener later compares
            // this displayed name with "Instant Video", "Video" and "Chat".
            String title = chatData.get("BookAptChatMessage").substring(0, 1).toUpperCase() + chatData.get("BookAptChatMessage").substring(1);
            chatMessageApptType.setText(title);
            chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            chatMessageApptSlot.setVisibility(View.VISIBLE);
            chatMessageApptPrice.setVisibility(View.VISIBLE);
            // Id, service id, per-use value and common service id are written into row TextViews
            // so the click listener can read them back from the view.
            chatMessageApptId.setText(chatData.get("BookAptId"));
            chatMessageApptServiceId.setText(chatData.get("BookAptServiceId"));
            chatMessageApptTime.setText(chatData.get("BookApptTime"));
            chatMessageApptMinPerUse.setText(chatData.get("BookAptMinPerUse"));
            chatMessageApptCommonServiceId.setText(chatData.get("CommonServiceId"));
            // Turns back on the optional rows hidden by the reset above; their labels are set to
            // "Type" and "Price" further down.
            ll5.setVisibility(View.VISIBLE);
            ll6.setVisibility(View.VISIBLE);
            chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
            chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);
            // Places the appointment time below the slot text.
            RelativeLayout.LayoutParams layoutParamSelfMsg = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    , RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamSelfMsg.addRule(RelativeLayout.BELOW, chatMessageApptSlot.getId());
            chatMessageApptTime.setLayoutParams(layoutParamSelfMsg);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    , RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.setMarginStart(20);
            layoutParams.setMarginEnd(80);
            layoutParams.topMargin=10;
            Drawable bubble = chatMessageLayout.getBackground();
            bubble.setColorFilter(new
                    PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
            chatMessageLayout.setBackground(bubble);
            chatMessageLayout.setLayoutParams(layoutParams);
            // Slot and end slot texts are read back on click and split on a space, so they must
            // keep a "date time" shape to produce the ConfirmOrderActivity extras.
            chatMessageApptPrice.setText(chatData.get("BookAptChatPrice"));
            chatMessageApptSlot.setText(chatData.get("BookAptChatSlot"));
            chatMessageApptEndTime.setText(chatData.get("BookAptChatEndSlot"));
            chatMessageRecordPrimaryFields.setText("Type");
            chatMessageRecordSecondaryFields.setText("Price");
            // Repeats the visibilities set at the top of the branch, giving the same final state.
            chatMessageBookApptLayout.setVisibility(View.VISIBLE);
            chatMessageRecordLayout.setVisibility(View.GONE);
            chatMessageOrderMedLayout.setVisibility(View.GONE);
            chatMessageSelfLayout.setVisibility(View.GONE);
            chatMessageDelayIntimateLayout.setVisibility(View.GONE);
        }
    }
    // Records show three label/value pairs, with grey start-side styling like the other incoming
    // sections.
    if(chatData.get("Type").equalsIgnoreCase("ShowRecord")){
        chatMessageBookApptLayout.setVisibility(View.GONE);
        chatMessageRecordLayout.setVisibility(View.VISIBLE);
        chatMessageRecordPrimaryField.setText(chatData.get("RecordPrimaryField"));
        chatMessageRecordPrimaryKey.setText(chatData.get("RecordPrimary"));

        chatMessageRecordSecondaryField.setText(chatData.get("RecordSecondaryField"));
        chatMessageRecordSecondaryKey.setText(chatData.get("RecordSecondary"));

        chatMessageRecordTernaryField.setText(chatData.get("RecordTernaryField"));
        chatMessageRecordTernaryKey.setText(chatData.get("RecordTernary"));
        // ll1 is looked up only in this branch; the time view is moved below it.
        LinearLayout ll1=vi.findViewById(R.id.ll1);
        RelativeLayout.LayoutParams rlParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT
                ,RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rlParams.addRule(RelativeLayout.BELOW,ll1.getId());
        chatMessageApptTime.setLayoutParams(rlParams);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.setMarginStart(20);
        layoutParams.setMarginEnd(80);
        layoutParams.topMargin=10;
        Drawable bubble = chatMessageLayout.getBackground();
        bubble.setColorFilter(new
                PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
        chatMessageLayout.setBackground(bubble);
        chatMessageLayout.setLayoutParams(layoutParams);
        chatMessageBookApptLayout.setVisibility(View.GONE);
        chatMessageRecordLayout.setVisibility(View.VISIBLE);
        chatMessageOrderMedLayout.setVisibility(View.GONE);
        chatMessageSelfLayout.setVisibility(View.GONE);
        chatMessageDelayIntimateLayout.setVisibility(View.GONE);

    }
    // Writes order details into row TextViews; the click listener reads the record id, address,
    // contact and image text back from them.
    if(chatData.get("Type").equalsIgnoreCase("OrderMed")){
        orderMedPrimaryValue.setText(chatData.get("PrimaryVal"));
        orderMedSecondaryValue.setText(chatData.get("SecondaryVal"));
        // An empty TernaryVal shows "NA"; otherwise the raw value appears, unless the "Last"
        // branch below replaces it.
        if(chatData.get("TernaryVal").equalsIgnoreCase("")){
            orderMedTernaryValue.setText("NA");
        }else {
            orderMedTernaryValue.setText(chatData.get("TernaryVal"));
        }

        orderMedTopText.setText(chatData.get("OrderTopText"));
        orderMedRecordId.setText(chatData.get("OrderRecordId"));
        orderMedAddressId.setText(chatData.get("OrderAddId"));
        orderMedAddress.setText(chatData.get("OrderAdd"));
        orderMedContactPerson.setText(chatData.get("OrderContactPerson"));
        orderMedContactNo.setText(chatData.get("OrderContactNumber"));
        orderMedRecordImg.setText(chatData.get("OrderRecordImg"));
        // For "Last" orders the labels change, SecondaryVal is reformatted as a timestamp and
        // TernaryVal is read as a status code.
        if(chatData.get("OrderType").equalsIgnoreCase("Last")){
            orderMedPrimaryFields.setText("Order No.");
            orderMedTernaryFields.setText("Status");
            Date date = null;
            try {
                // Reads "yyyy-MM-dd HH:mm:ss" and writes "dd/MM/yyyy", a line break, then "HH:mm",
                // so a time of 14:05:30 ends as 14:05 on a second line; on a parse failure the raw
                // SecondaryVal set above stays.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chatData.get("SecondaryVal"));
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy \nHH:mm");
                orderMedSecondaryValue.setText(formatter.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Codes 0 to 11 each map to one status label, so 5 shows "Out For Delivery"; any other
            // number keeps the text set above.
            switch (Integer.parseInt(chatData.get("TernaryVal")))
            {
                case 0:orderMedTernaryValue.setText("Request Placed");break;
                case 1:orderMedTernaryValue.setText("Order Seen");break;
                case 2:orderMedTernaryValue.setText("Order Accepted");break;
                case 3:orderMedTernaryValue.setText("Order Decline");break;
                case 4:orderMedTernaryValue.setText("Order Expired");break;
                case 5:orderMedTernaryValue.setText("Out For Delivery");break;
                case 6:orderMedTernaryValue.setText("Order Reschedule");break;
                case 7:orderMedTernaryValue.setText("Order Cancelled");break;
                case 8:orderMedTernaryValue.setText("Order Delivered");break;
                case 9:orderMedTernaryValue.setText("Delivery Failed");break;
                case 10:orderMedTernaryValue.setText("Delivery Refused");break;
                case 11:orderMedTernaryValue.setText("Cancelled By You");break;
            }
        }
        // Same start-side, grey-tinted bubble as the record branch, with only the order section
        // shown.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT
                , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.setMarginStart(20);
        layoutParams.setMarginEnd(80);
        layoutParams.topMargin=10;
        Drawable bubble = chatMessageLayout.getBackground();
        bubble.setColorFilter(new
                PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
        chatMessageLayout.setBackground(bubble);
        chatMessageLayout.setLayoutParams(layoutParams);
        chatMessageBookApptLayout.setVisibility(View.GONE);
        chatMessageRecordLayout.setVisibility(View.GONE);
        chatMessageOrderMedLayout.setVisibility(View.VISIBLE);
        chatMessageSelfLayout.setVisibility(View.GONE);
        chatMessageDelayIntimateLayout.setVisibility(View.GONE);

    }
      // Doctor-list entries reuse the booking section: the name goes in the type view, the doctor
      // id in the id view and the specialty in the price view, labelled "Name" and "Specialist".
      if(chatData.get("Type").equalsIgnoreCase("BookAptDocList")) {
          String title = chatData.get("BookAptDocName").substring(0, 1).toUpperCase() + chatData.get("BookAptDocName").substring(1);
          chatMessageApptType.setText(title);
          chatMessageApptType.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
          // The slot view and ll6 are hidden here while ll5 stays visible, so only the name and
          // specialty rows appear.
          chatMessageApptSlot.setVisibility(View.GONE);
          chatMessageApptPrice.setVisibility(View.VISIBLE);
          chatMessageApptId.setText(chatData.get("BookAptDocId"));
          chatMessageApptPrice.setText(chatData.get("BookAptDocSpec"));
          chatMessageRecordPrimaryFields.setText("Name");
          chatMessageRecordSecondaryFields.setText("Specialist");
          ll5.setVisibility(View.VISIBLE);
          ll6.setVisibility(View.GONE);
          chatMessageRecordPrimaryFields.setVisibility(View.VISIBLE);
          chatMessageRecordSecondaryFields.setVisibility(View.VISIBLE);

          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT
                  , RelativeLayout.LayoutParams.MATCH_PARENT);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
          layoutParams.setMarginStart(20);
          layoutParams.setMarginEnd(80);
          layoutParams.topMargin=10;
          Drawable bubble = chatMessageLayout.getBackground();
          bubble.setColorFilter(new
                  PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
          chatMessageLayout.setBackground(bubble);
          chatMessageLayout.setLayoutParams(layoutParams);
          chatMessageBookApptLayout.setVisibility(View.VISIBLE);
          chatMessageRecordLayout.setVisibility(View.GONE);
          chatMessageOrderMedLayout.setVisibility(View.GONE);
          chatMessageSelfLayout.setVisibility(View.GONE);
          chatMessageDelayIntimateLayout.setVisibility(View.GONE);
      }
      // Delay notices show the capitalised message with an inform button and a cancel-appointment
      // button.
      if(chatData.get("Type").equalsIgnoreCase("DelayIntimate")) {
          chatMessageDelayIntimateTopText.setText(chatData.get("ChatMessage").substring(0, 1).toUpperCase() + chatData.get("ChatMessage").substring(1));
          // SRC_IN replaces the cancel button background's colours with colorDanger while keeping
          // its shape.
          Drawable background = chatMessageDelayIntimateCancelAppt.getBackground();
          background.setColorFilter(new
                  PorterDuffColorFilter(activity.getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN));
          chatMessageDelayIntimateCancelAppt.setBackground(background);
          // A ChatStatus of "1" hides both buttons; any other value shows them, which also undoes
          // the hiding left on a recycled row.
          if(chatData.get("ChatStatus").equalsIgnoreCase("1")){
              chatMessageDelayIntimateInform.setVisibility(View.GONE);
              chatMessageDelayIntimateCancelAppt.setVisibility(View.GONE);
          }else {
              chatMessageDelayIntimateInform.setVisibility(View.VISIBLE);
              chatMessageDelayIntimateCancelAppt.setVisibility(View.VISIBLE);
          }
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT
                  , RelativeLayout.LayoutParams.MATCH_PARENT);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
          layoutParams.setMarginStart(20);
          layoutParams.setMarginEnd(80);
          layoutParams.topMargin=10;
          Drawable bubble = chatMessageLayout.getBackground();
          bubble.setColorFilter(new
                  PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
          chatMessageLayout.setBackground(bubble);
          chatMessageLayout.setLayoutParams(layoutParams);
          chatMessageBookApptLayout.setVisibility(View.GONE);
          chatMessageRecordLayout.setVisibility(View.GONE);
          chatMessageOrderMedLayout.setVisibility(View.GONE);
          chatMessageSelfLayout.setVisibility(View.GONE);
          chatMessageDelayIntimateLayout.setVisibility(View.VISIBLE);
          // Builds a request body with the delay amount and unit spliced in as raw JSON values, so
          // each must already be valid JSON text, such as a number or a quoted string, or parsing
          // at click time throws.
          final String intimateStr = "{\"result\":{\"parameters\":{\"Delay\":\"late\",\"appointment\":\"\",\"intimate\":\"inform\",\"appointments-type\":\"\",\"duration\":{\"amount\":"+chatData.get("DelayAmt")+",\"unit\":"+chatData.get("DelayUnit")+"},\"type\":\"delay_intimation\"}}}";
          // Captured per bind along with the body above; the listeners read these finals, not the
          // map, when clicked.
          final String apptIds=chatData.get("DelayApptIds");
        // Listeners are set on every bind, replacing those of any earlier entry bound to this
        // recycled row.
        chatMessageDelayIntimateCancelAppt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes the captured id string unchanged; any exception from the host is
                    // caught and printed, so the click does not propagate it.
                    fragment.cancelAppt(apptIds);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        chatMessageDelayIntimateInform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The body is parsed only when clicked, so malformed text fails then, and that
                    // failure is caught and printed.
                    JSONObject outputData=new JSONObject(intimateStr);
                    fragment.getAiRequest(outputData);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

      }

      // Error messages reuse the own-message section but sit on the start side, with colorPrimary
      // text and black time on a grey bubble.
      if(chatData.get("Type").equalsIgnoreCase("Error")){

          chatMessageSelfMsg.setText(chatData.get("ChatMessage").substring(0, 1).toUpperCase() + chatData.get("ChatMessage").substring(1));
          chatMessageSelfMsg.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

          chatMessageSelfTime.setText(chatData.get("ChatTime"));
          chatMessageSelfTime.setTextColor(Color.BLACK);

          RelativeLayout.LayoutParams layoutParamSelfMsg = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT
                  , RelativeLayout.LayoutParams.WRAP_CONTENT);
          layoutParamSelfMsg.addRule(RelativeLayout.BELOW, chatMessageSelfMsg.getId());
          chatMessageSelfTime.setLayoutParams(layoutParamSelfMsg);
          // Hiding the read icon keeps a recycled own-message row from still showing its tick.
          chatReadStatusIcon.setVisibility(View.GONE);
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.WRAP_CONTENT
                  , RelativeLayout.LayoutParams.MATCH_PARENT);
          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
          layoutParams.setMarginStart(20);
          layoutParams.setMarginEnd(80);
          layoutParams.topMargin=10;
          Drawable bubble = chatMessageLayout.getBackground();
          bubble.setColorFilter(new
                      PorterDuffColorFilter(Color.parseColor("#ECEFF1"), PorterDuff.Mode.MULTIPLY));
          chatMessageLayout.setBackground(bubble);
          chatMessageLayout.setLayoutParams(layoutParams);
          chatMessageBookApptLayout.setVisibility(View.GONE);
          chatMessageRecordLayout.setVisibility(View.GONE);
          chatMessageOrderMedLayout.setVisibility(View.GONE);
          chatMessageSelfLayout.setVisibility(View.VISIBLE);
          chatMessageDelayIntimateLayout.setVisibility(View.GONE);
      }

      // The row listener is replaced on every bind, so type always belongs to the row being shown.
      final String type=chatData.get("Type");
      // One listener per bind; it reads identifiers back from the row's TextViews rather than from
      // the map.
      vi.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              // Booking clicks branch on the displayed service name: "Instant Video" opens
              // BookSlotActivity, and any other name opens ConfirmOrderActivity.
              if(type.equalsIgnoreCase("BookApt")){
                  TextView chatMessageApptType=v.findViewById(R.id.chatMessageApptType);
                   if(chatMessageApptType.getText().toString().equalsIgnoreCase("Instant Video")){
                       Intent in = new Intent(activity, BookSlotActivity.class);
                       // The per-use text is sent under slot_saas_id, and the service name is
                       // fixed to "Instant Video Consult".
                       in.putExtra("slot_saas_id",((TextView)v.findViewById(R.id.chatMessageApptMinPerUse)).getText().toString());
                       in.putExtra("slot_service_price",((TextView)v.findViewById(R.id.chatMessageApptPrice)).getText().toString());
                       in.putExtra("slot_service_name","Instant Video Consult");
                       in.putExtra("slot_prod_id",((TextView)v.findViewById(R.id.chatMessageApptId)).getText().toString());
                       activity.startActivity(in);
                   }else{
                       // Defaults come first: the whole slot text as time_slot and today formatted
                       // "MMM dd, yyyy" as date; for non-Chat services the try below overwrites
                       // both and adds end_time_slot.
                       Intent in = new Intent(activity, ConfirmOrderActivity.class);
                       TextView chatMessageApptSlot=v.findViewById(R.id.chatMessageApptSlot);
                       // The slot text is read as "dd-MM-yyyy HH:mm" and split on the space: the
                       // date goes to index 0 and the time to index 1. The end slot is read the
                       // same way.
                       String[] time = chatMessageApptSlot.getText().toString().split(" ");
                       // chatMessageApptEndTime and chatMessageApptCommonServiceId come from the
                       // enclosing bind while other views are found through v; both refer to the
                       // same row because the listener is set on vi.
                       String[] timeEnd = chatMessageApptEndTime.getText().toString().split(" ");
                       in.putExtra("time_slot",chatMessageApptSlot.getText().toString());
                       in.putExtra("date",new SimpleDateFormat("MMM dd, yyyy").format(new Date()));
                       try{
                           if(!chatMessageApptType.getText().toString().equalsIgnoreCase("Chat")){
                               // Parsing and formatting with "HH:mm" pads the hour, so "9:05"
                               // becomes "09:05"; dates go from "dd-MM-yyyy" to "MMM dd, yyyy".
                               Date date24 = new SimpleDateFormat("HH:mm").parse(time[1]);
                               SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                               time[1]=sdf.format(date24);
                               Date dates = new SimpleDateFormat("dd-MM-yyyy").parse(time[0]);
                               sdf = new SimpleDateFormat("MMM dd, yyyy");
                               time[0]=sdf.format(dates);
                               Date date24End = new SimpleDateFormat("HH:mm").parse(timeEnd[1]);
                               SimpleDateFormat sdfEnd = new SimpleDateFormat("HH:mm");
                               timeEnd[1]=sdfEnd.format(date24End);
                               Date dates2 = new SimpleDateFormat("dd-MM-yyyy").parse(timeEnd[0]);
                               sdfEnd = new SimpleDateFormat("MMM dd, yyyy");
                               timeEnd[0]=sdfEnd.format(dates2);
                               // These extras are set only after all four parses succeed, so a
                               // failure anywhere leaves the defaults put before the try.
                               in.putExtra("time_slot",time[1]);
                               in.putExtra("end_time_slot",timeEnd[1]);
                               in.putExtra("date",time[0]);
                           }

                       }catch (Exception e){
                            e.printStackTrace();
                       }
                       Log.d("Slot Time",time[1]);
                       in.putExtra("price",((TextView)v.findViewById(R.id.chatMessageApptPrice)).getText().toString());
                       in.putExtra("slot_service",chatMessageApptType.getText().toString());
                       // "Video" and "Chat" get " Consult" appended, so slot_service becomes
                       // "Video Consult" or "Chat Consult"; other names pass as shown.
                       if(chatMessageApptType.getText().toString().equalsIgnoreCase("Video")||chatMessageApptType.getText().toString().equalsIgnoreCase("Chat")){
                           in.putExtra("slot_service",chatMessageApptType.getText().toString()+" Consult");
                       }

                       in.putExtra("slot_prod_id",((TextView)v.findViewById(R.id.chatMessageApptId)).getText().toString());
                       in.putExtra("slot_service_id",((TextView)v.findViewById(R.id.chatMessageApptServiceId)).getText().toString());
                       // The common service id text is sent as an int, so it must hold a decimal
                       // integer.
                       in.putExtra("common_serivce_id",Integer.parseInt(chatMessageApptCommonServiceId.getText().toString()));
                       activity.startActivity(in);

                   }

              }
              // Order clicks copy the six stored order values into MedicineOrderConfirmActivity
              // extras, trimming the image text.
              if(type.equalsIgnoreCase("OrderMed")){
                  Intent in = new Intent(activity, MedicineOrderConfirmActivity.class);
                  in.putExtra("RecordId", orderMedRecordId.getText().toString());
                  in.putExtra("AddressId", orderMedAddressId.getText().toString());
                  in.putExtra("Address", orderMedAddress.getText().toString());
                  in.putExtra("Name", orderMedContactPerson.getText().toString());
                  in.putExtra("Phone", orderMedContactNo.getText().toString());
                  in.putExtra("RecordImg",orderMedRecordImg.getText().toString().trim());
                  activity.startActivity(in);
              }
              // Doctor-list clicks pass the stored doctor id and the displayed name to the host.
              if(type.equalsIgnoreCase("BookAptDocList")){
                  fragment.getDocDetail(chatMessageApptId.getText().toString(),chatMessageApptType.getText().toString());
              }
          }
      });

    // Returns the same view that was bound, whether recycled or newly inflated.
    return vi;
  }

}
