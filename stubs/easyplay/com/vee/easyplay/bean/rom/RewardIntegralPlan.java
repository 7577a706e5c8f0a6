package com.vee.easyplay.bean.rom;

/** Stand-in for the game store's SDK (not the maker's code): the kinds of action the store rewards with points. */
public class RewardIntegralPlan {
	public enum REWARD_TYPE {
		SUCCESS_DOWNLOAD_GAME(1);

		private final int index;

		REWARD_TYPE(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}
}
