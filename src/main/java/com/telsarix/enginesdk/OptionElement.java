package com.telsarix.enginesdk;

import android.os.Handler;
import android.support.annotation.IntRange;

/**
 * Engine 부가기능 설정을 위한 연동 Element입니다.
 */
public class OptionElement
{
	static OptionElement INSTANCE = null;

	Handler handler;
	int memCheckIntervals;
	String[] memCheckTargets;
	boolean useMemCheck;

	OptionElement()
	{
	}

	/**
	 * Copies the builder's values once; later builder calls don't change this element.
	 */
	private OptionElement(Builder builder)
	{
		this.handler = builder.handler;
		this.useMemCheck = builder.useMemCheck;
		this.memCheckIntervals = builder.memCheckIntervals;
		this.memCheckTargets = builder.memCheckTargets;
	}

	public int getMemCheckIntervals()
	{
		return memCheckIntervals;
	}

	public String[] getMemCheckTargets()
	{
		return memCheckTargets;
	}

	public boolean getUseMemCheck()
	{
		return useMemCheck;
	}

	public static class Builder
	{
		Handler handler;

		// 기본 파라미터 설정
		private boolean useMemCheck = false;
		/**
		 * Defaults: memory check off, a 600-second interval and no targets. The handler stays null
		 * unless set.
		 */
		private int memCheckIntervals = 600;
		private String[] memCheckTargets = null;

		public OptionElement build()
		{
			return new OptionElement(this);
		}

		/**
		 * 부가기능에서 사용할 Handler를 설정합니다.
		 * @param handler 부가기능에서 사용할 Handler
		 * @return Option Parameter Builder
		 */
		public Builder setHandler(Handler handler)
		{
			this.handler = handler;
			return this;
		}

		/**
		 * 메모리 무결성 검사 주기 설정
		 * 5초 미만은 입력해도 5초로, 600초 초과시 600초 값으로 설정됩니다.
		 * @param memCheckIntervals 특정 파일 메모리 변조 체크 시간(초)
		 * @return Option Parameter Builder
		 */
		public Builder setMemCheckIntervals(@IntRange(from = 5, to = 600) int memCheckIntervals)
		{
			// Clamps to 5..600 even when a value gets past the annotation: 3 becomes 5 and 1000
			// becomes 600.
			if (memCheckIntervals < 5)
			{
				this.memCheckIntervals = 5;
			}
			else if (memCheckIntervals > 600)
			{
				this.memCheckIntervals = 600;
			}
			else
			{
				this.memCheckIntervals = memCheckIntervals;
			}
			return this;
		}

		/**
		 * 메모리 변조 검사시 검사할 대상을 설정
		 * @param targetFiles 대상 파일 리스트
		 * @return Option Parameter Builder
		 */
		public Builder setTargetFiles(String[] targetFiles)
		{
			// The array is kept by reference, so later changes by the caller show in the built
			// element.
			this.memCheckTargets = targetFiles;
			return this;
		}

		/**
		 * 메모리 변조 검사를 사용할 것인지에 대한 flag
		 * @param flag 설정값
		 * @return Option Parameter Builder
		 */
		public Builder setUseMemCheck(boolean flag)
		{
			this.useMemCheck = flag;
			return this;
		}
	}
}
