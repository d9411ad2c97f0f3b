/*
 * Two helpers meant to be used in sequence: copy a file's bytes into an in-memory buffer, then
 * parse that buffer as a VlinkProtocol Status message.
 */
package com.branovia.vmanage.server.service;

import com.google.protobuf.InvalidProtocolBufferException;
import com.branovia.vlink.VlinkProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class FileUtilsService {

	public void copyFile(File file, ByteArrayOutputStream out) throws IOException {
		FileUtils.copyFile(file, out);
		
	}

	/**
	 * Bytes that do not form a valid message raise InvalidProtocolBufferException.
	 */
	public VlinkProtocol.Status parseStatusFile(ByteArrayOutputStream out) throws InvalidProtocolBufferException {
		return VlinkProtocol.Status.parseFrom(out.toByteArray());
	}

}
