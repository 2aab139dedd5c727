/*
 * Response type binding BaseResponse's type argument to Code, with no added members.
 */
package by.soldalio.translating.service.response;

public class GCode extends BaseResponse<Code> {
}
