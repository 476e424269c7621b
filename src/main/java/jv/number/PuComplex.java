package jv.number;

import java.io.Serializable;

import jv.object.PsDebug;

/**
 * Complex number re + i*im. Static methods return new numbers and leave their arguments alone;
 * instance methods of the same name change this number in place and return it.
 */
public class PuComplex implements Cloneable, Serializable {

	/** Zero; shared, do not modify. */
	public static final PuComplex ZERO = new PuComplex(0., 0.);
	/** One; shared, do not modify. */
	public static final PuComplex ONE = new PuComplex(1., 0.);
	/** Imaginary unit; shared, do not modify. */
	public static final PuComplex I = new PuComplex(0., 1.);

	/** Real part. */
	public double re;
	/** Imaginary part. */
	public double im;

	/** Create zero. */
	public PuComplex() {
	}

	/** Create re + i*im. */
	public PuComplex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	/** Create a copy of z (zero with a warning if z is null). */
	public PuComplex(PuComplex z) {
		if (z == null) {
			PsDebug.warning("complex number is null");
			return;
		}
		re = z.re;
		im = z.im;
	}

	/** Absolute value |z|. */
	public double abs() {
		return Math.hypot(re, im);
	}

	/** Argument of z in (-pi, pi], 0 for zero. */
	public double arg() {
		return Math.atan2(im, re);
	}

	/** this := this + z. */
	public PuComplex add(PuComplex z) {
		re += z.re;
		im += z.im;
		return this;
	}

	/** this := this + r. */
	public PuComplex add(double r) {
		re += r;
		return this;
	}

	/** this := this - z. */
	public PuComplex sub(PuComplex z) {
		re -= z.re;
		im -= z.im;
		return this;
	}

	/** this := this - r. */
	public PuComplex sub(double r) {
		re -= r;
		return this;
	}

	/** this := this * z. */
	public PuComplex mult(PuComplex z) {
		double r = re * z.re - im * z.im;
		im = re * z.im + im * z.re;
		re = r;
		return this;
	}

	/** this := this * r. */
	public PuComplex mult(double r) {
		re *= r;
		im *= r;
		return this;
	}

	/** this := this / z; unchanged with a warning if z is zero. */
	public PuComplex div(PuComplex z) {
		double d = z.re * z.re + z.im * z.im;
		if (d == 0.) {
			PsDebug.warning("division by complex zero");
			return this;
		}
		double r = (re * z.re + im * z.im) / d;
		im = (im * z.re - re * z.im) / d;
		re = r;
		return this;
	}

	/** New number a + b. */
	public static PuComplex add(PuComplex a, PuComplex b) {
		return new PuComplex(a.re + b.re, a.im + b.im);
	}

	/** New number a - b. */
	public static PuComplex sub(PuComplex a, PuComplex b) {
		return new PuComplex(a.re - b.re, a.im - b.im);
	}

	/** New number a * b. */
	public static PuComplex mult(PuComplex a, PuComplex b) {
		return new PuComplex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
	}

	/** New number a * r. */
	public static PuComplex mult(PuComplex a, double r) {
		return new PuComplex(a.re * r, a.im * r);
	}

	/** New number z * z. */
	public static PuComplex sqr(PuComplex z) {
		return mult(z, z);
	}

	/** New number z^p = |z|^p e^(i p arg z), principal branch; zero for z = 0 and p > 0. */
	public static PuComplex pow(PuComplex z, double p) {
		double r = z.abs();
		if (r == 0.) {
			if (p <= 0.)
				PsDebug.warning("zero to the power " + p);
			return new PuComplex(p == 0. ? 1. : 0., 0.);
		}
		return polarToRect(Math.pow(r, p), p * z.arg());
	}

	/** New number r e^(i phi) from polar coordinates. */
	public static PuComplex polarToRect(double r, double phi) {
		return new PuComplex(r * Math.cos(phi), r * Math.sin(phi));
	}

	/** Copy of this number. */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** The number as "re + im i". */
	public String toString() {
		return re + (im < 0. ? " - " + (-im) : " + " + im) + " i";
	}
}
