package com.thefinestartist.movingbutton;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int mb_event_volume = 2130903652;
		public static final int mb_move_direction = 2130903653;
		public static final int mb_movement = 2130903654;
		public static final int mb_movement_bottom = 2130903655;
		public static final int mb_movement_left = 2130903656;
		public static final int mb_movement_right = 2130903657;
		public static final int mb_movement_top = 2130903658;
		public static final int mb_offset_inner = 2130903659;
		public static final int mb_offset_outer = 2130903660;
		public static final int mb_vibration_duration = 2130903661;

		private attr() {
		}
	}

	public static final class dimen {
		public static final int default_offset_inner = 2131100402;
		public static final int default_offset_outer = 2131100403;

		private dimen() {
		}
	}

	public static final class id {
		public static final int all = 2131296387;
		public static final int horizontal = 2131296532;
		public static final int horizontal_vertical = 2131296533;
		public static final int still = 2131296765;
		public static final int vertical = 2131296891;

		private id() {
		}
	}

	public static final class styleable {
		public static final int MovingButton_mb_event_volume = 0;
		public static final int MovingButton_mb_move_direction = 1;
		public static final int MovingButton_mb_movement = 2;
		public static final int MovingButton_mb_movement_bottom = 3;
		public static final int MovingButton_mb_movement_left = 4;
		public static final int MovingButton_mb_movement_right = 5;
		public static final int MovingButton_mb_movement_top = 6;
		public static final int MovingButton_mb_offset_inner = 7;
		public static final int MovingButton_mb_offset_outer = 8;
		public static final int MovingButton_mb_vibration_duration = 9;
		public static final int[] MovingButton = {R.attr.mb_event_volume, R.attr.mb_move_direction, R.attr.mb_movement, R.attr.mb_movement_bottom, R.attr.mb_movement_left, R.attr.mb_movement_right, R.attr.mb_movement_top, R.attr.mb_offset_inner, R.attr.mb_offset_outer, R.attr.mb_vibration_duration};

		private styleable() {
		}
	}
}
