/*
 * Response type binding BaseResponse's type argument to Integer, with no added members.
 */
package by.soldalio.translating.service.response;

public class CountCode extends BaseResponse<Integer> {
}
