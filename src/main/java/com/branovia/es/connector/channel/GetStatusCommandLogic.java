/*
 * Fetches "status.bin" as STATUS data and parses it into a VlinkStatus. The status version known
 * to the server is passed along, so the channel can skip the download when nothing changed. In
 * that case the channel leaves the stream empty. The overridden buffer method then builds a
 * minimal Status from the file name tokens: the sequence number and, if present, the version. The
 * fromConnector flag records whether real bytes were ever received on this instance.
 */
package com.branovia.es.connector.channel;

import com.branovia.es.data.BaseServer;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.StatusNotFoundOnMachineException;
import com.branovia.vlink.VlinkProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GetStatusCommandLogic extends GetFileCommandLogic implements VlinkCommandLogic {
  private Long statusVersion;
  /**
   * Starts false and becomes true only after a non-empty download; it is never reset, so it stays
   * true for later calls on the same instance.
   */
  private boolean fromConnector;

  public GetStatusCommandLogic(BaseServer server) {
    statusVersion = server.getStatusVersion();
  }

  @Override
  public CommandResult executeCommand(Channel channel) throws IOException {
    // Dispatches to the override below, which passes statusVersion instead of null.
    try (ByteArrayOutputStream out = getByteArrayOutputStream(channel, DataType.STATUS, "status.bin")) {
        VlinkStatus st = new VlinkStatus(VlinkProtocol.Status.parseFrom(out.toByteArray()), fromConnector);
        return new CommandResult(ResultTypeEnum.Success, st);
    } catch (RemoteResourceNotFoundException e) {
        throw new StatusNotFoundOnMachineException(e);
    }
  }

  @Override
  public ByteArrayOutputStream getByteArrayOutputStream(Channel channel, DataType dataType, String fileName)
          throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String receivedFileName = channel.receive(dataType, fileName, out, statusVersion);
      if (out.size() == 0) {
          // If the size is 0 it means that the status was not sent because the version has not changed
          // So it's sufficient to return a message holding only the sequence number
          String[] split = StringUtils.split(receivedFileName,"_");
          VlinkProtocol.Status.Builder statusBuilder = VlinkProtocol.Status.newBuilder()
                  .setSeqNumber(Long.parseLong(split[1]));

          if (split.length == 3) {
              statusBuilder.setStatusVersion(Long.parseLong(split[2]));
          }

          VlinkProtocol.Status status = statusBuilder.build();
          // The built Status is written to a temp file and copied into out, so callers always get
          // parseable bytes.
          File tmp = File.createTempFile("receiveTmp", ".dat");
          FileUtils.writeByteArrayToFile(tmp, status.toByteArray());
          FileUtils.copyFile(tmp, out);
          tmp.delete();
      } else {
        fromConnector = true;
      }
      out.close(); // no change expected
      return out;
  }
}
