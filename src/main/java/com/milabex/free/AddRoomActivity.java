package com.milabex.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milabex.CreateEditReservationActivity;
import com.milabex.DataBase;
import com.milabex.Room;

/**
 * Adds rooms, or edits and deletes the room whose id comes under
 * CreateEditReservationActivity.ROOM_ID_KEY. The caller gets RESULT_OK once a room was changed.
 */
public class AddRoomActivity extends Activity {

	DataBase db;
	Room room = null;
	EditText name, singleBeds, doubleBeds, price, price0, price1, price2, price3;
	boolean dataChanged = false;
	Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_room);
		db = new DataBase(this);
		name = (EditText) findViewById(R.id.et_room_name);
		singleBeds = (EditText) findViewById(R.id.et_room_beds);
		doubleBeds = (EditText) findViewById(R.id.et_room_extrabeds);
		price = (EditText) findViewById(R.id.et_room_price);
		price0 = (EditText) findViewById(R.id.et_room_price0);
		price1 = (EditText) findViewById(R.id.et_room_price1);
		price2 = (EditText) findViewById(R.id.et_room_price2);
		price3 = (EditText) findViewById(R.id.et_room_price3);
		Button delete = (Button) findViewById(R.id.delete_room_btn);

		int roomId = getIntent().getIntExtra(CreateEditReservationActivity.ROOM_ID_KEY, -1);
		if (roomId > 0) {
			db.open();
			room = db.getRoom(roomId);
			db.close();
		}
		TextView header = (TextView) findViewById(R.id.add_room_header_tv);
		if (room != null) {
			header.setText(R.string.edit_room);
			name.setText(room.getName());
			singleBeds.setText(room.getSingleBeds() + "");
			doubleBeds.setText(room.getDoubleBeds() + "");
			price.setText(room.getPrice() + "");
			price0.setText(room.getPrice0() + "");
			price1.setText(room.getPrice1() + "");
			price2.setText(room.getPrice2() + "");
			price3.setText(room.getPrice3() + "");
		} else {
			header.setText(R.string.add_room);
			delete.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_room).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRoom();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteRoom();
			}
		});
		findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		setResult(dataChanged ? RESULT_OK : RESULT_CANCELED);
		super.finish();
	}

	/**
	 * An empty field counts as 0; a comma is taken as the decimal separator.
	 */
	private static String number(EditText et) {
		String s = et.getText().toString().trim();
		return s.length() == 0 ? "0" : s.replace(',', '.');
	}

	private void saveRoom() {
		Room r;
		try {
			r = new Room(room == null ? -1 : room.getId(), name.getText().toString().trim(),
					Integer.parseInt(number(singleBeds)), Integer.parseInt(number(doubleBeds)),
					Float.parseFloat(number(price)), Float.parseFloat(number(price0)),
					Float.parseFloat(number(price1)), Float.parseFloat(number(price2)),
					Float.parseFloat(number(price3)));
		} catch (NumberFormatException e) {
			showToast(getString(R.string.incorrect_values));
			return;
		}
		if (r.getName().length() == 0) {
			showToast(getString(R.string.incorrect_values));
			return;
		}
		db.open();
		boolean saved = (room == null) ? db.saveRoom(r) > 0 : db.updateRoom(r) > 0;
		db.close();
		if (!saved) {
			showToast(getString(R.string.save_failed));
		} else if (room == null) {
			dataChanged = true;
			showToast(getString(R.string.room_add_success));
			for (EditText et : new EditText[] { name, singleBeds, doubleBeds, price, price0,
					price1, price2, price3 })
				et.setText("");
			name.requestFocus();
		} else {
			dataChanged = true;
			showToast(getString(R.string.room_update_success));
			finish();
		}
	}

	private void deleteRoom() {
		db.open();
		boolean deleted = db.deleteRoom(room.getId());
		db.close();
		if (deleted) {
			dataChanged = true;
			showToast(getString(R.string.delete_complete));
			finish();
		} else {
			showToast(getString(R.string.delete_failed));
		}
	}

	private void showToast(String msg) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}
