/*
 * Uploads a diagnostic package for an SR in fixed-size pieces over one upload session. Progress is
 * recorded in an UploadState file after each piece the server confirms, so an upload cut short can
 * be resumed. processRequest reads the inherited parameters and checks registration, then either
 * uploads the named package or walks existing state files for -restart and -completed.
 * uploadPackage decides from the state file whether to start fresh, refuse or resume, and
 * sendPackage sends the pieces from the saved progress. Any CCRException becomes a diagnostic exit
 * code instead of being thrown.
 */
package oracle.sysman.ccr.collector.cmd;

import HTTPClient.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.exception.InternalException;
import oracle.sysman.ccr.common.exception.InvalidEndPointException;
import oracle.sysman.ccr.common.exception.SRFormatException;
import oracle.sysman.ccr.common.exception.network.InvalidResponseException;
import oracle.sysman.ccr.diagnostic.common.DiagState;
import oracle.sysman.ccr.diagnostic.common.exception.AlreadyUploadedException;
import oracle.sysman.ccr.diagnostic.common.exception.UploadReqExistsException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageAccessException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageModifiedException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageNotFoundException;
import oracle.sysman.ccr.diagnostic.uploader.PackageRequest;
import oracle.sysman.ccr.diagnostic.uploader.UploadResponse;
import oracle.sysman.ccr.diagnostic.uploader.UploadState;
import oracle.sysman.ccr.diagnostic.uploader.ValidationRequest;
import oracle.sysman.ccr.netmgr.UploadConnection;
import oracle.sysman.ccr.util.Hostname;

/**
 *  The diagnostic upload command (upload -diagnostic=SR=xxxx.yyy,FILE=zzz).
 *  Sends the package in pieces to the diagnostic upload server, keeping an
 *  upload state so that an upload cut short can be restarted.
 **/
public class DiagnosticUploadCmd extends DiagnosticCmd
{
  /** The diagnostic upload server URI */
  private final static String DIAG_UPLOAD_URI = "/emccr/uploadDiagnostic";

  /** The number of package bytes sent in one request */
  private final static int PIECE_SIZE = 256 * 1024;

  private final static String STARTED = "STARTED";

  private final static String COMPLETED = "COMPLETED";

  public DiagnosticUploadCmd()
  {
    super();
  }

  /**
   * Uploads the package given, or walks the upload states for -restart
   * and -completed.
   *
   * @return 0, or the diagnostic exit code of the failure.
   */
  public int processRequest() throws CommandException
  {
    try
    {
      initializeParams();
      preProcessRequest();

      boolean restart = Collector.qualifierSpecified("restart");
      boolean completed = Collector.qualifierSpecified("completed");
      // A package name takes precedence; -completed is then ignored, and -restart is read only
      // inside uploadPackage.
      if (m_pkgName != null)
      {
        uploadPackage(m_SRNumber, m_pkgName);
      }
      else if (restart || completed)
      {
        processStates(m_SRNumber, restart, completed);
      }
      else
      {
        throw new InvalidQualifierException("The diagnostic qualifier needs SR and FILE, "
                                            + "or -restart or -completed.");
      }
    }
    catch (CCRException e)
    {
      if (!Collector.silentMode())
      {
        Collector.logExceptionChainToStderr(e);
      }
      // Failures are returned rather than thrown, so the CommandException handler in Collector is
      // not reached from here.
      return getDiagExitCode(e);
    }
    return 0;
  }

  /**
   * Resume the unfinished uploads (restart) and clear the state of the
   * finished ones (clear) of one SR, or of all when sr is null.
   */
  private void processStates(String sr, boolean restart, boolean clear) throws CCRException
  {
    DiagState diagState;
    // A null SR walks the states of every SR; a given SR is format-checked first.
    if (sr == null)
    {
      diagState = new DiagState(Collector.getOracleHome(), clear);
    }
    else
    {
      checkSRFormat(sr, null);
      diagState = new DiagState(Collector.getOracleHome(), sr, clear);
    }

    File stateFile;
    while ((stateFile = diagState.getNextStateFile()) != null)
    {
      UploadState state = new UploadState(stateFile);
      boolean done = COMPLETED.equals(state.getState());
      // Only -restart resumes an unfinished upload, which then counts as done: a STARTED state
      // given both flags is resumed and deleted, but with -completed alone it is kept.
      if (!done && restart)
      {
        // The SR is the name of the directory that holds the state file; a failure here ends the
        // walk and leaves later state files untouched.
        uploadPackage(stateFile.getParentFile().getName(), state.getPackageName());
        done = true;
      }
      if (done && clear)
      {
        // The result of delete is ignored, so a state file that was not deleted goes unreported.
        stateFile.delete();
      }
    }
  }

  private void checkSRFormat(String sr, String pkgName) throws SRFormatException
  {
    if (!isValidSRFormat(sr))
    {
      throw new SRFormatException(prefixMsg("Invalid SR format; expected <number>.<suffix of up to 3 digits>.",
                                            sr, pkgName));
    }
  }

  /**
   * Upload a package for an SR, new or (with -restart) resumed from its
   * upload state.
   */
  private void uploadPackage(String sr, String pkgName) throws CCRException
  {
    checkSRFormat(sr, pkgName);
    // The absolute path keys the state file and is sent to the server, so it does not depend on
    // the working directory.
    File pkg = new File(pkgName).getAbsoluteFile();
    if (!pkg.exists())
    {
      throw new PackageNotFoundException(prefixMsg("Package not found.", sr, pkgName));
    }
    if (!pkg.isFile() || !pkg.canRead())
    {
      throw new PackageAccessException(prefixMsg("Package cannot be read.", sr, pkgName));
    }
    long size = pkg.length();
    // The whole file is hashed on every call; the digest detects a package that changed between a
    // start and a restart.
    String digest = getPackageDigest(pkg, sr);

    UploadState state;
    File stateFile = new File(UploadState.getStateFilePath(sr, pkg.getPath()));
    // With no state, a fresh upload starts; a COMPLETED state needs -force to start over; an
    // unfinished one needs -restart, otherwise UploadReqExistsException is thrown.
    if (!stateFile.exists())
    {
      state = new UploadState(sr, pkg.getPath(), size, digest);
    }
    else if (COMPLETED.equals(new UploadState(stateFile).getState()))
    {
      if (!Collector.qualifierSpecified("force"))
      {
        throw new AlreadyUploadedException(prefixMsg("Package already uploaded; use -force to upload it again.",
                                                     sr, pkgName));
      }
      state = new UploadState(sr, pkg.getPath(), size, digest);
    }
    else if (Collector.qualifierSpecified("restart"))
    {
      state = new UploadState(sr, pkg.getPath());
      // The size and digest recorded in this state must match the package as it is now, or the
      // restart is refused.
      if (state.getPackageSize() != size || !digest.equals(state.getPackageDigest()))
      {
        throw new PackageModifiedException(prefixMsg("Package changed since its upload started.", sr, pkgName));
      }
    }
    else
    {
      throw new UploadReqExistsException(prefixMsg("An upload of this package is unfinished; use -restart to resume it.",
                                                   sr, pkgName));
    }
    sendPackage(sr, pkg, state);
  }

  /**
   * Open an upload session and send the package from the state's progress
   * on, updating the state after each piece.
   */
  private void sendPackage(String sr, File pkg, UploadState state) throws CCRException
  {
    SecurityMgr securityMgr = SecurityMgr.getInstance();
    UploadConnection conn = new UploadConnection(getDiagnosticURI(), Hostname.getHostname(),
                                                 Collector.getOracleHome(), securityMgr.getCustomerOrgId(),
                                                 securityMgr.getAuthenticationKeyString(), sr, pkg.getPath(),
                                                 state.getPackageSize(), state.getPackageDigest());
    ValidationRequest validation = new ValidationRequest();
    validation.prepareValidationRequest(sr);
    // The validation request goes without a session id; the session id in its response is then
    // reused for every piece.
    UploadResponse response = conn.send(DIAG_UPLOAD_URI, validation, null);
    validation.close();
    response.checkStatus();
    String sessionID = response.getSessionID();

    long progress = state.getProgress();
    // STARTED is recorded at the saved progress before any piece is sent.
    state.update(STARTED, progress);
    try (RandomAccessFile in = new RandomAccessFile(pkg, "r"))
    {
      byte[] piece = new byte[PIECE_SIZE];
      // The do-while sends at least one request even when no bytes remain. With 262144-byte
      // pieces, a 614400-byte package goes as 262144, 262144 and 90112 bytes; resumed at 524288,
      // only the last piece is sent.
      do
      {
        int len = (int) Math.min(PIECE_SIZE, state.getPackageSize() - progress);
        // Seeking on every piece lets a resumed upload start in the middle of the file.
        in.seek(progress);
        // A file shorter than the recorded size makes readFully throw EOFException, which is
        // reported below as PackageAccessException.
        in.readFully(piece, 0, len);
        response = conn.send(DIAG_UPLOAD_URI, new PackageRequest(progress, piece, len), sessionID);
        response.checkStatus();
        progress += len;
        // The server's total must equal the bytes sent so far; a mismatch aborts before the state
        // update, so the saved progress stays at the last confirmed piece.
        if (response.getBytesReceived() != progress)
        {
          throw new InvalidResponseException(prefixMsg("The server holds " + response.getBytesReceived()
                                                       + " bytes, " + progress + " were sent.", sr, pkg.getPath()));
        }
        state.update(STARTED, progress);
      }
      while (progress < state.getPackageSize());
    }
    catch (IOException e)
    {
      throw new PackageAccessException(prefixMsg("Package cannot be read: " + e.getMessage(), sr, pkg.getPath()), e);
    }
    // COMPLETED is written only after the last piece is confirmed.
    state.update(COMPLETED, progress);
  }

  private URI getDiagnosticURI() throws InvalidEndPointException
  {
    try
    {
      return getEndpointUri(DIAG_UPLOAD_URI);
    }
    catch (CommandException e)
    {
      // A missing or malformed endpoint setting surfaces as InvalidEndPointException, with the
      // command error as its cause.
      throw new InvalidEndPointException("Unable to determine the diagnostic upload server endpoint.", e);
    }
  }

  /**
   * Return the package's SHA-256 digest in hex.
   */
  private static String getPackageDigest(File pkg, String sr) throws CCRException
  {
    try (InputStream in = new FileInputStream(pkg))
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[PIECE_SIZE];
      int len;
      while ((len = in.read(buf)) > 0)
      {
        md.update(buf, 0, len);
      }
      // Lowercase hex, 64 characters for SHA-256.
      return HexFormat.of().formatHex(md.digest());
    }
    catch (IOException e)
    {
      throw new PackageAccessException(prefixMsg("Package cannot be read: " + e.getMessage(), sr, pkg.getPath()), e);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new InternalException(e.getMessage(), e);
    }
  }
}
