/*
 * A Jackson ObjectWriter whose writeValues and writeValuesAsArray overloads rethrow the checked
 * IOException as a RuntimeException carrying it as the cause. Callers can therefore open sequence
 * writers without checked handling. Each override only delegates to the superclass and wraps the
 * failure.
 */
package com.branovia.azureclient;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationConfig;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

class RuntimeObjectWriter extends ObjectWriter {
	/**
	 * ObjectWriter is Serializable, so the subclass fixes its own serial version.
	 */
	private static final long serialVersionUID = -953781370159484530L;

	RuntimeObjectWriter(ObjectMapper mapper, SerializationConfig config, JavaType type, PrettyPrinter defaultPrettyPrinter) {
		// The pretty printer given to the superclass is taken from the config's default.
		super(mapper, config, type, config.getDefaultPrettyPrinter());
	}

	/**
	 * writeValues writes each later value as a separate root-level JSON value; the returned
	 * SequenceWriter should be closed to flush and release the target.
	 */
	@Override
	public SequenceWriter writeValues(File out) {
		try {
			return super.writeValues(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValues(JsonGenerator gen) {
		try {
			return super.writeValues(gen);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValues(Writer out) {
		try {
			return super.writeValues(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValues(OutputStream out) {
		try {
			return super.writeValues(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValues(DataOutput out) {
		try {
			return super.writeValues(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * writeValuesAsArray wraps the values in one JSON array, which is closed only when the
	 * SequenceWriter is closed.
	 */
	@Override
	public SequenceWriter writeValuesAsArray(File out) {
		try {
			return super.writeValuesAsArray(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValuesAsArray(JsonGenerator gen) {
		try {
			return super.writeValuesAsArray(gen);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValuesAsArray(Writer out) {
		try {
			return super.writeValuesAsArray(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValuesAsArray(OutputStream out) {
		try {
			return super.writeValuesAsArray(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public SequenceWriter writeValuesAsArray(DataOutput out) {
		try {
			return super.writeValuesAsArray(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
