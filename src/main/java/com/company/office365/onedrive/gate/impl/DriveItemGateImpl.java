/*
 * Drive item gate for Graph. create sends JSON requests and turns each non-success status into a
 * CommonException, with a code that the retry loops inspect. createWithRetry and createSharingLink
 * repeat create after ten-second sleeps while the code is in RETRY_CODES. upload sends one chunk
 * by PUT with a Content-Range header and retries on 500 responses and FORBIDDEN exceptions. It
 * then maps the last response to the next expected range, null on completion, a reason phrase on
 * 401, or an exception.
 */
package com.company.office365.onedrive.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.DriveItemGate;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Error;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class DriveItemGateImpl extends AbstractOffice365Gate<DriveItem> implements DriveItemGate {

    /**
     * Codes that create sets for 400 responses without a path-length error, for conflicts, for 500
     * generalException and for 404. PATH_IS_TOO_LONG and BAD_PARAM are absent, so those failures
     * are thrown at once.
     */
    private static final List<ExceptionCode> RETRY_CODES =
        Stream.of(ExceptionCode.BAD_UPLOAD_REQUEST, ExceptionCode.CONFLICT, ExceptionCode.MS_GRAPH_INTERNAL_ERROR,
                ExceptionCode.THROTTLING, ExceptionCode.ITEM_NOT_FOUND)
            .toList();

    public DriveItemGateImpl(OneDriveSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public UploadSessionResponse createUploadSession(GateCriteria criteria) {
        // The empty anonymous subclass keeps the generic type UploadSessionResponse available at
        // runtime for deserialization.
        return createWithRetry(criteria, new ParameterizedTypeReference<>() {
        });
    }

    private <R extends BaseResponse> R createWithRetry(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference) {
        int retryAttempt = 0;
        while (true) {
            try {
                return this.create(criteria, parameterizedTypeReference);
            } catch (CommonException e) {
                // Post-increment lets attempts 0 through 19 retry, so there are at most 21 calls
                // and 20 sleeps of ten seconds each, about 200 seconds of waiting. Any other code
                // is rethrown at once.
                if (retryAttempt++ < 20 && RETRY_CODES.contains(e.getCode())) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
                throw e;
            }
        }
    }

    @Override
    public CreateSharingLinkResponse createSharingLink(GateCriteria criteria) {
        // Same retry rule as createWithRetry, written inline: up to 20 retries, ten seconds apart,
        // only for codes in RETRY_CODES.
        int retryAttempt = 0;
        while (true) {
            try {
                return this.create(criteria, new ParameterizedTypeReference<>() {
                });
            } catch (CommonException e) {
                if (retryAttempt++ < 20 && RETRY_CODES.contains(e.getCode())) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
                throw e;
            }
        }
    }

    @Override
    public String upload(String uploadUrl, long from, byte[] buffer, long size) {
        // End byte is inclusive. For from 0, a buffer of 327680 bytes and size 1000000 the header
        // is "bytes 0-327679/1000000".
        GateCriteria criteria = GateCriteria.create(uploadUrl)
            .setHeader(HttpHeaders.CONTENT_RANGE, String.format("bytes %s-%s/%s", from, from + buffer.length - 1, size))
            .setBody(buffer, BodyFormat.BYTE_ARRAY)
            .setHttpMethod(HttpMethod.PUT);

        // One counter is shared by both retry paths below, so 500 responses and FORBIDDEN
        // exceptions together count toward the limit of 20.
        int retryAttempt = 0;
        ResponseEntity<UploadSessionResponse> responseEntity;
        do {
            try {
                // The same criteria object is reused, so both timeouts are set again on every pass
                // for the current attempt number.
                criteria
                    .setReadTimeout(RestUtil.getTimeoutByAttempt(retryAttempt))
                    .setConnectTimeout(RestUtil.getTimeoutByAttempt(retryAttempt));

                responseEntity =
                    bodyExec(criteria, new ParameterizedTypeReference<>() {
                    });

                // Server errors are retried with a growing timeout
                if (retryAttempt++ < 20 && Objects
                    .equals(responseEntity.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR)) {
                    // Once the limit is used up, a 500 response breaks out and falls into the
                    // switch, which throws MS_GRAPH_INTERNAL_SERVER_ERROR.
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
                break;
            } catch (CommonException e) {
                // Only a FORBIDDEN exception is retried here. Any other CommonException leaves
                // upload unchanged.
                if (retryAttempt++ < 20 && Objects.equals(ExceptionCode.FORBIDDEN, e.getCode())) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    continue;
                }
                throw e;
            }
        } while (true);

        ExceptionCode exceptionCode = ExceptionCode.DEFAULT;
        // The body is read before responseEntity may be replaced below, so the error details of a
        // 400 response still reach the message.
        UploadSessionResponse body = responseEntity.getBody();
        // A 400 deletes the upload session and is rewritten to 404, so it is reported as
        // ITEM_NOT_FOUND or RESOURCE_MODIFIED, and the message shows 404.
        if (Objects.equals(HttpStatus.BAD_REQUEST, responseEntity.getStatusCode())) {
            responseEntity = new ResponseEntity<>(HttpStatus.NOT_FOUND);
            removeUpload(uploadUrl);
        }
        if (Objects.isNull(body)) {
            body = new UploadSessionResponse();
        }
        Error error = body.getError();
        if (Objects.isNull(error)) {
            error = new Error();
        }
        HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
        String messageUploadErrorFormat = "Fail to upload drive item \"%s\" [%s], details: \"%s - %s\"!";
        // Switches on the status, and each case returns, throws or breaks to the throw below.
        switch (responseEntity.getStatusCode()) {
            // 202 means more chunks are expected, and the first entry of nextExpectedRanges is
            // returned as reported.
            case HttpStatus.ACCEPTED:
                getSessionFactory().info("Upload session expiration date time: \"{}\"", body.getExpirationDateTime());
                return body.getNextExpectedRanges().getFirst();
            // Returning null on 200 or 201 tells the caller the last chunk completed the upload,
            // unlike a range string.
            case HttpStatus.OK:
            case HttpStatus.CREATED:
                return null;
            case HttpStatus.UNAUTHORIZED:
                // Returns the text "Unauthorized" instead of throwing, so callers must tell it
                // apart from a range string.
                return statusCode.getReasonPhrase();
            case HttpStatus.TOO_MANY_REQUESTS:
                throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, uploadUrl, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                    .build();
            case HttpStatus.INTERNAL_SERVER_ERROR:
                throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, uploadUrl, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                    .build();
            case HttpStatus.SERVICE_UNAVAILABLE:
                throw CommonException.newBuilder()
                    .setMessage(messageUploadErrorFormat, uploadUrl, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
                    .build();
            // No break: 404 sets ITEM_NOT_FOUND and continues into the conflict check, then
            // reaches default.
            case HttpStatus.NOT_FOUND:
                exceptionCode = ExceptionCode.ITEM_NOT_FOUND;
            case HttpStatus.CONFLICT:
                // Applies to both 404 and 409 and replaces the code when Graph reports
                // resourceModified. A 409 with any other error code keeps DEFAULT.
                if (Objects.equals("resourceModified", error.getCode())) {
                    exceptionCode = ExceptionCode.RESOURCE_MODIFIED;
                }
            default:
                break;
        }

        // Reached by 404, 409 and every status without its own case, with DEFAULT as the code for
        // those unmatched statuses.
        throw CommonException.newBuilder()
            .setMessage(messageUploadErrorFormat, uploadUrl, responseEntity.getStatusCode(), error.getCode(), error.getMessage())
            .setCode(exceptionCode)
            .build();
    }

    @Override
    public DriveItem createFolder(GateCriteria criteria) {
        // Forces POST on the caller's criteria before the retried create.
        criteria.setHttpMethod(HttpMethod.POST);
        return createWithRetry(criteria, getSingleTypeReference());
    }

    protected <R extends BaseResponse> R create(GateCriteria criteria, ParameterizedTypeReference<R> parameterizedTypeReference) {
        // JSON and UTF-8 headers are set on the caller's criteria, so they stay set on it for the
        // next retry.
        criteria.setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
            .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName());

        ResponseEntity<R> responseEntity = this.bodyExec(criteria, parameterizedTypeReference);
        R body = responseEntity.getBody();
        // Starts with a blank error so that a missing body, or a body without an error, never
        // leaves error null.
        Error error = new Error();
        if (Objects.nonNull(body) && Objects.nonNull(body.getError())) {
            error = body.getError();
        }
        HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
        switch (statusCode) {
            case OK:
            case CREATED:
                return body;
            // A path-length message gets its own id and code. Any other 400 gets
            // BAD_UPLOAD_REQUEST, which the retry loops repeat.
            case BAD_REQUEST:
                ExceptionCode exceptionCode = getExceptionCode(responseEntity, error);
                throw CommonException.newBuilder()
                    .setId(Objects.equals(ExceptionCode.PATH_IS_TOO_LONG, exceptionCode)
                        ? PrimaryProtocolExtender.ErrorCode.PATH_IS_TOO_LONG.getCode()
                        : PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                    .setMessage(getErrorMessage(criteria, responseEntity, error))
                    .setCode(exceptionCode)
                    .build();
            case CONFLICT:
                getSessionFactory().info("Conflict resource name: \"{}\"", criteria);
                boolean conflictResolved = false;
                if (Objects.equals("nameAlreadyExists", error.getCode())) {
                    String uri = criteria.getUri();
                    // Remove the existing item with the same name so that a retry can create it
                    if (!uri.endsWith(CHILDREN_PATH)) {
                        // For a uri ending root:/a/b.txt:/createUploadSession, this cut leaves
                        // root:/a/b.txt to look up the item. The next two cuts drop :/a/b.txt and
                        // then /root, and the item id takes their place. The uri must contain
                        // ":/", or substring throws.
                        uri = uri.substring(0, uri.lastIndexOf(":/"));
                        GateCriteria itemCriteria = GateCriteria.create(uri);
                        DriveItem driveItem = this.get(itemCriteria);
                        if (Objects.nonNull(driveItem)) {
                            uri = uri.substring(0, uri.lastIndexOf(":/"));
                            uri = uri.substring(0, uri.lastIndexOf("/"));
                            uri += "/" + driveItem.getId();
                            this.remove(GateCriteria.create(uri));
                        }
                    }
                    // Set even for uris ending in children, where nothing is deleted, so every
                    // nameAlreadyExists becomes a retryable CONFLICT.
                    conflictResolved = true;
                }
                // Any other 409 error code falls through into the TOO_MANY_REQUESTS case.
                if (conflictResolved || Objects.equals("resourceModified", error.getCode())) {
                    throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .setCode(ExceptionCode.CONFLICT)
                        .build();
                }
            case TOO_MANY_REQUESTS:
                // No code is set here, so this exception is not matched by RETRY_CODES through any
                // code assigned in this method.
                throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_TOO_MANY_REQUESTS.getCode())
                    .setMessage(getErrorMessage(criteria, responseEntity, error))
                    .build();
            case SERVICE_UNAVAILABLE:
                throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_SERVICE_UNAVAILABLE.getCode())
                    .setMessage(getErrorMessage(criteria, responseEntity, error))
                    .build();
            case INTERNAL_SERVER_ERROR:
                // A 500 with any other error code falls through and is thrown as ITEM_NOT_FOUND.
                if (Objects.equals("generalException", error.getCode())) {
                    throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                        .setMessage(getErrorMessage(criteria, responseEntity, error))
                        .setCode(ExceptionCode.MS_GRAPH_INTERNAL_ERROR)
                        .build();
                }
            case NOT_FOUND:
                throw CommonException.newBuilder()
                    .setMessage(getErrorMessage(criteria, responseEntity, error))
                    .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                    .setCode(ExceptionCode.ITEM_NOT_FOUND)
                    .build();
            default:
                // Unlisted statuses get BAD_PARAM, which the retry loops do not repeat.
                getSessionFactory().info("Failed to create resource: \"{}\"", criteria);
                throw CommonException.newBuilder()
                    .setMessage(getErrorMessage(criteria, responseEntity, error))
                    .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                    .setCode(ExceptionCode.BAD_PARAM)
                    .build();
        }
    }

    /**
     * Defaults to BAD_UPLOAD_REQUEST and switches to PATH_IS_TOO_LONG only when the 400 message
     * matches.
     */
    private ExceptionCode getExceptionCode(ResponseEntity<?> responseEntity, Error error) {
        ExceptionCode exceptionCode = ExceptionCode.BAD_UPLOAD_REQUEST;
        if (isPathIsTooLongError(responseEntity, error)) {
            exceptionCode = ExceptionCode.PATH_IS_TOO_LONG;
        }
        return exceptionCode;
    }

    private boolean isPathIsTooLongError(ResponseEntity<?> responseEntity, Error error) {
        HttpStatus httpStatus = (HttpStatus) responseEntity.getStatusCode();
        return Objects.equals(HttpStatus.BAD_REQUEST, httpStatus) && isPathIsTooLongMessage(error.getMessage());
    }

    static boolean isPathIsTooLongMessage(String message) {
        // True for the exact text or for the prefix. A null message is false because && binds
        // tighter than ||.
        return Objects.equals("Path is too long", message) || Objects.nonNull(message)
            && message.startsWith("The specified file or folder name is too long");
    }

    private String getErrorMessage(GateCriteria criteria, ResponseEntity<?> responseEntity, Error error) {
        // Yields "[status] errorCode - errorMessage: uri", and the blank Error from create prints
        // null for its missing fields.
        return String.format("[%s] %s - %s: %s",
            responseEntity.getStatusCode(),
            error.getCode(),
            error.getMessage(),
            criteria.getUri());
    }

    private void removeUpload(String uploadUrl) {
        // Failures are only logged, so the 404 path still throws its own exception rather than the
        // removal error.
        try {
            remove(GateCriteria.create(uploadUrl));
        } catch (Throwable th) {
            getSessionFactory().error("Failed to remove upload session", th);
        }
    }
}
