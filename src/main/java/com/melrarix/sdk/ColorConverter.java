package com.melrarix.sdk;

public class ColorConverter {

	/**
	 * Takes channels from 0 to 255 and returns hue in degrees [0,360) plus s and v in [0,1]. Grey
	 * gives hue 0, e.g. (255,0,0) gives {0,1,1}.
	 */
	public static Float[] rgbToHsb(int R, int G, int B){
		float r = (float)R / 255.0f;
		float g = (float)G / 255.0f;
		float b = (float)B / 255.0f;

		float h, s, v;

		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);

		//first calculate v
		v = max;

		//then calculate s
		float d = max - min;
		s = max == 0.0f ? 0 : d / max;

		//next calculate h
		if(max == min) h = 0.0f;
		else{
			if(r == max) h = (g - b) / d;
			else if(g == max) h = 2 + (b - r) / d;
			else			h = 4 + (r - g) / d;

			h *= 60;
			// Hue goes negative when red is the max and blue exceeds green, e.g. (255,0,128) gives
			// about -30, which becomes 330.
			if(h < 0.0f) h += 360.0f;
		}

		return new Float[]{h, s, v};
	}
	
	/**
	 * Returns 0xRRGGBB. Any input out of range returns 0 (black).
	 */
	public static Integer hsbToRgb(float h, float s, float v){
		
		float r = 0, g = 0, b = 0;
		
				
		if(h < 0 || h> 360 || s < 0 || s > 1 || v < 0 || v > 1) return 0;
		
		if(s == 0) r = g = b = v;
		else{
			// 360 is the same hue as 0; this keeps sector within 0 to 5.
			if(h == 360.0f) h = 0;
			float interval = h / 60.0f;
			int sector = (int)interval;
			float frac = interval - sector;
			float p = v * (1 - s);
			float q = v * (1 - s * frac);
			float t = v * (1 - s * (1 - frac));
			switch(sector){
			case 0: r = v; g = t; b = p; break;
			case 1: r = q; g = v; b = p; break;
			case 2: r = p; g = v; b = t; break;
			case 3: r = p; g = q; b = v; break;
			case 4: r = t; g = p; b = v; break;
			default: r = v; g = p; b = q; break;
			}
		}
		
		// Adding 0.5 rounds each channel to the nearest integer instead of truncating.
		return ((int)(r * 255.0f + 0.5) & 0xff)<<16 | ((int)(g * 255.0f + 0.5) & 0xff)<<8 | ((int)(b * 255.0f + 0.5) & 0xff);		
	}	
}
